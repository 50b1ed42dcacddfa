package com.zalnoren.tee.execution.manager;

import java.util.Map;

/**
 * Represents a test project.
 * In addition the project defines a configuration of parameters.
 * Currently supported parameters are:
 * <di>
 * <li>"run.unit" - specifies the time execution unit, e.g. "pass" or "ms"</li>
 * <li>"run.value" - specifies the execution time in time unit. Requires
 * "run.unit" parameter.</li>
 * <li>"report.format" - specifies the report format. Values are
 * "zalnoren.html", "junit.xml", "junit.eclipse"</li>
 * <li>"eclipse.server.host" - specifies remote host for JUnit Eclipse execution</li>
 * <li>"eclipse.server.port" - specifies remote host port number for JUnit Eclipse execution</li>
 * </di>
 */
public interface TestProjectItem {

  /**
   * Denotes the pass execution unit.
   */
  public final static String UNIT_PASS = "pass";

  /**
   * Denotes milliseconds execution unit.
   */
  public final static String UNIT_MS = "ms";

  /**
   * The property specifies the type of run unit, e.g. "pass" or "ms".
   */
  public final static String PROP_RUN_UNIT = "run.unit";

  /**
   * The property specifies the run value. The combined (propRUnit, propRValue)
   * defines the amount of execution, e.g. 10 ms.
   */
  public final static String PROP_RUN_VALUE = "run.value";

  /**
   * The property specifies the report format. The possible values for this
   * property are <code>junit.xml</code>, <code>zalnoren.html</code> and
   * <code>junit.eclipse</code>
   */
  public final static String PROP_REPORT_FORMAT = "report.format";

  /**
   * The property specifies the host to be used for JUnitEclipseExecution.
   */
  public final static String PROP_ECLIPSE_SERVER_HOST = "eclipse.server.host";

  /**
   * The property specifies the host port to be used for JUnitEclipseExecution.
   */
  public final static String PROP_ECLIPSE_SERVER_PORT = "eclipse.server.port";

  /**
   * Points to <code>zalnoren.html</code> report format.
   */
  public static final String REPORT_FORMAT_ZALNOREN_HTML = "zalnoren.html";

  /**
   * Points to <code>junit.xml</code> report format.
   */
  public static final String REPORT_FORMAT_JUNIT_XML = "junit.xml";

  /**
   * Points to <code>junit.eclipse</code> report format.
   */
  public static final String REPORT_FORMAT_JUNIT_ECLIPSE = "junit.eclipse";

  /**
   * Gets the current project config.
   * 
   * @return the test project config
   */
  public Map getConfiguration();

  /**
   * Sets the current project config.
   * 
   * @param config the test project config
   */
  public void setConfiguration(Map config);

  /**
   * Gets the location of the project.
   * 
   * @return the location
   */
  public String getLocation();

  /**
   * Lists the test cases specified by this test project.
   * 
   * @return an array of the test cases (may be empty array)
   */
  public TestCaseItem[] getTestCases();

}
