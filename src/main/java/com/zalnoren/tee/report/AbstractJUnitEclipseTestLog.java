package com.zalnoren.tee.report;

import com.zalnoren.tee.execution.TestCaseInfo;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Base test log implementation, using the JUnit Eclipse support to report test events.
 * 
 */
abstract public class AbstractJUnitEclipseTestLog extends AbstractTestLog {

  
  /**
   * Initialize a junit eclipse log implementation.
   * 
   * @param rep the reporter
   * @param tci the test info
   * @param props the test log properties
   * @throws IOException if the log cannot be accessed for writting
   * @throws IllegalArgumentException if there are no needed properties for running
   *       junit-eclipse logs
   */
  public AbstractJUnitEclipseTestLog(Reporter rep, TestCaseInfo tci, Map props) throws IOException {
    // The "session" log property is required. If it is missing, construction fails with
    // IllegalArgumentException.
    super(rep, tci, props);
    
    // retrieve the session from the test log properties
    JUnitEclipseSession tmpSes = (JUnitEclipseSession) props.get(TestLogFactory.SESSION);
    if (tmpSes == null) {
      throw new IllegalArgumentException("session");
    }
    session = tmpSes;
  }
  
  /**
   * The session is notified before dumpTestStart, and the same order is used for test ends.
   */
  protected void printTestStart(TestLogInfo current) throws IOException {
    // notify the eclipse about the test going to be run
    session.sendTestStart(current.getTestInfo());

    dumpTestStart(current);
  }
  
  protected void printTestEnd(TestLogInfo current) throws IOException {
    // notify the eclipse about the test having finished
    session.sendTestEnd(current.getTestInfo());

    dumpTestEnd(current);
  }

  /**
   * This log writes no file, so there is never a path to return.
   */
  public final File getTestLogPath() {
    return null;
  }
  
  public void interrupt() {
    fullConsoleLog("TEST INTERRUPTED!");
  }
  
  public void flush() {
  }
  
  /** The JUnit Eclipse session. */
  protected final JUnitEclipseSession session;

}
