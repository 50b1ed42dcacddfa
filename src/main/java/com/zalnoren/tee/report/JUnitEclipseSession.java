/*
 * Declares a reporting session that sends test start, test end, failure and error notices for
 * TestInfo objects, and passes received commands to the listeners it holds.
 */
package com.zalnoren.tee.report;

import com.zalnoren.tee.execution.TestInfo;

import java.io.IOException;

public interface JUnitEclipseSession{
  /**
   * Text prefixes for tests reported as ignored or as having a failed assumption.
   */
  public static final String PREFIX_IGNORED_TEST = "@Ignore: ";
  public static final String PREFIX_ASSUMPTION_FAILED_TEST = "@AssumptionFailure: ";

  void sendTestStart(TestInfo testInfo) throws IOException;

  void sendTestEnd(TestInfo testInfo) throws IOException;

  void sendFailure(TestInfo testInfo, Throwable throwable, String clsName, String msg) throws IOException;

  /**
   * Same as the four-argument form, but with a trace string passed in explicitly.
   */
  void sendFailure(TestInfo testInfo, Throwable throwable, String clsName, String msg, String trace) throws IOException;

  void sendError(TestInfo testInfo, Throwable throwable) throws IOException;

  void addCommandListener(JUnitEclipseSessionCommandListener listener);

  void removeCommandListener(JUnitEclipseSessionCommandListener listener);

  void close();

}
