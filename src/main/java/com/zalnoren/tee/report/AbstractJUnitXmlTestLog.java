package com.zalnoren.tee.report;

import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.tfw.runner.log.Level;
import com.zalnoren.tee.tfw.runner.log.Log;
import com.zalnoren.tee.util.Util;
import com.zalnoren.tee.util.xml.impl.XmlElement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/** 
 * Base test log implementation writing XML JUnit compatible output files. 
 * 
 * The available test log properties are:
 * <li><i>output.dir</i> - the directory to which logs are written - a <code>File</code> (required)
 * 
 */
public abstract class AbstractJUnitXmlTestLog extends AbstractTestLog {
  
  private File summaryFile;

  /**
   * Initialize a junit xml log implementation.
   * 
   * @param rep the reporter
   * @param tci the test info
   * @param props the properties written in the properties element of the suite
   * @param logProps the test log properties
   * @throws IOException if the log cannot be accessed for writting
   */
  public AbstractJUnitXmlTestLog(Reporter rep, TestCaseInfo tci, 
      Properties props, Map logProps) throws IOException {
    super(rep, tci, logProps);
    // continue with the initialization if only logging is enabled
    if (!nolog) {
      final File dir = (File) logProps.get(TestLogFactory.DIR);
      final String normalizedName = Util.normalizeFileName(testId.getName());
      // The directory is named as in the HTML log, e.g. test "Foo" version "2" gives "Foo_2".
      baseDir = Util.newDir(dir, normalizedName + '_' + testId.getVersion(), true);
      String timeDir = null;
      boolean isRestarting = RestartUtil.isRestarting();
      // On a restart the previous run's file name is reused. The tree is written only in close(),
      // so nothing was stored before the restart and a new suite element is built here too.
      if (isRestarting) {
        summaryFileName = RestartUtil.logFile;
      } else {
        if (!baseDir.exists()) {
          if (!baseDir.mkdirs()) {
              throw new IOException("Failed to create test dir: " + testId.getName());
          }
        }
        timeDir = Util.getCurrentTime();
        summaryFileName = timeDir + ".xml";
        RestartUtil.logFile = summaryFileName;
      }

      summaryFile = new File(baseDir, summaryFileName);
      if (!summaryFile.exists()) {
        summaryFile.createNewFile();
      }
      try {
        // The file is appended to when restarting and truncated otherwise.
        testLog = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(summaryFile.getAbsolutePath(), isRestarting)));
        // The suite is named after the test case class, or "unknown" when that is null.
        final String testName = tci.getTcClass();
        // create the suite element
        rootElement = new XmlElement(TESTSUITE);
       // create the corresponding test attribute
        rootElement.setAttribute(ATTR_NAME, (testName == null ? UNKNOWN : testName));
        // create the corresponding timestamp attribute
        rootElement.setAttribute(TIMESTAMP, formatDate(new Date()));
        // create the corresponding hostname attribute
        rootElement.setAttribute(HOSTNAME, getHostname());
        // Each entry becomes one property element with name and value attributes. Null props
        // produce no properties element.
        if (props != null) {
          final XmlElement propsElement = new XmlElement(PROPERTIES);
          rootElement.appendChild(propsElement);
          Enumeration e = props.propertyNames();
          while (e.hasMoreElements()) {
            final String name = (String) e.nextElement();
            final XmlElement propElement = new XmlElement(PROPERTY);
            propElement.setAttribute(ATTR_NAME, name);
            propElement.setAttribute(ATTR_VALUE, props.getProperty(name));
            propsElement.appendChild(propElement);
          }
        }
      } catch (IOException ioe) {
        try {
          if (testLog != null) {
            testLog.close();
          }
        } catch (Exception exc) {
        }
        throw ioe;
      }
    }
  }
  
  public File getTestLogPath() {
    return summaryFile;
  }
  
  public void interrupt() {
    if (!nolog) {
      fullConsoleLog("TEST INTERRUPTED!");
    }
  }
  
  public void flush() {
  }
  
  /**
   * The XML tree is built in memory and written only here, after the totals are set. super.close()
   * runs even if storing fails.
   */
  public void close() {
    try {
      if (!nolog) {
        PerformanceData pdata = (root != null)?root.getPerformanceData():null;

        rootElement.setAttribute(ATTR_TESTS, String.valueOf(runCount));
        rootElement.setAttribute(ATTR_FAILURES, String.valueOf(failureCount));
        rootElement.setAttribute(ATTR_ERRORS, String.valueOf(errorCount));

        // total suite time in seconds
        rootElement.setAttribute(ATTR_TIME, 
            String.valueOf((pdata != null ? pdata.getElapsedTime() / ONE_SECOND : 0)));

        if (testLog != null) {
          try {
            rootElement.store(testLog);
          } catch (IOException ioe) {
            if (LogManager.isErrorEnabled()) {
              LogManager.error(ioe.getMessage(), ioe);
            }
          }
        }
      }
    } finally {
      super.close();
    }
  }

  protected void printTestStart(TestLogInfo current) throws IOException {
    dumpTestStart(current);
  }
  
  protected void printTestEnd(TestLogInfo current) throws IOException {
    addTest(current);
    dumpTestEnd(current);
  }

  protected void printLog(Log log, TestLogInfo current) throws IOException {
    final Throwable t = log.getThrowable();
    if (t != null) {
      addException(current, log.getLevel(), t);
    }
    dumpLog(log, current);
  }

  /**
   * Compound tests and tests without a class name get no testcase element. An element is created
   * and counted in runCount only on the first call for a given info. Its time is overwritten on
   * each call, e.g. 1234 ms gives "1.234".
   */
  protected void addTest(TestLogInfo info) {
    if (info.isCompound() || info.getClassName() == null) {
      return;
    }
    
    XmlElement currentTest = (XmlElement) testElements.get(info);
    if (currentTest == null) {
      currentTest = new XmlElement(TESTCASE);
      currentTest.setAttribute(ATTR_NAME, (info.getMethodName() == null ? UNKNOWN : info.getMethodName()));
      // set the className of this test case
      currentTest.setAttribute(ATTR_CLASSNAME, info.getClassName());
      // append the test case to the testsuite element
      rootElement.appendChild(currentTest);
      testElements.put(info, currentTest);
      runCount++;
    }

    currentTest.setAttribute(ATTR_TIME, 
        String.valueOf(info.getPerformanceData().getElapsedTime()/ONE_SECOND));
  }

  /**
   * A test case holds at most one failure or error child, and later throwables for it are ignored.
   * Level.FAILED gives a failure element and all other levels give an error element. Only
   * Level.ERROR and Level.FAILED change the counters.
   */
  protected void addException(TestLogInfo info, Level level, Throwable t) {
    if (info.isCompound()) {
      return;
    }
    
    // Creates the testcase element first if needed, so an exception can be logged before its test
    // ends.
    addTest(info);
    
    final XmlElement currentTest = (XmlElement) testElements.get(info);
    // tests without a class name have no element
    if (currentTest == null) {
      return;
    }
    for (Iterator childrensIter = currentTest.getChildren().iterator(); 
        childrensIter.hasNext(); ) {
      final XmlElement child = (XmlElement) childrensIter.next();
      if (ERROR.equals(child.getName()) || FAILURE.equals(child.getName())) {
        return;
      }
    }

    final XmlElement nested = new XmlElement(level == Level.FAILED ? FAILURE : ERROR);
    currentTest.appendChild(nested);
    final String message = t.getMessage();
    // A null or empty message leaves out the message attribute. The type and stack trace are
    // always set.
    if (message != null && message.length() > 0) {
      nested.setAttribute(ATTR_MESSAGE, message);
    }
    nested.setAttribute(ATTR_TYPE, t.getClass().getName());

    final String trace = Util.getStackTrace(t);
    nested.setValue(trace);
    if (level == Level.ERROR) {
      errorCount++;
    } else if (level == Level.FAILED) {
      failureCount++;
    }
  }
  
  /**
   * If the local host name cannot be resolved, "localhost" is written instead.
   */
  private static String getHostname() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch(UnknownHostException e) {
      return "localhost";
    }
  }

  /**
   * A new formatter is made on each call because SimpleDateFormat is not thread-safe. The time is
   * in GMT with no zone suffix.
   */
  private static String formatDate(final Date date) {
    final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    final TimeZone gmt = TimeZone.getTimeZone("GMT");
    df.setTimeZone(gmt);
    df.setLenient(true);
    return df.format(date);
  }

  /** Milliseconds in one second. */
  protected static final double ONE_SECOND = 1000.;
  /** The undefined or unknown name of a test element. */
  protected static final String UNKNOWN = "unknown";
  /** The testsuite tag name. */
  protected static final String TESTSUITE = "testsuite";
  /** The testcase tag name. */
  protected static final String TESTCASE = "testcase";
  /** The error tag name. */
  protected static final String ERROR = "error";
  /** The failure tag name. */
  protected static final String FAILURE = "failure";
  /** The properties tag name. */
  protected static final String PROPERTIES = "properties";
  /** The property tag name. */
  protected static final String PROPERTY = "property";
  /** The timestamp attribute name. */
  protected static final String TIMESTAMP = "timestamp";
  /** The hostname attribute name. */
  protected static final String HOSTNAME = "hostname";
  /** The system-err tag name. */
  protected static final String SYSTEM_ERR = "system-err";
  /** The system-out tag name. */
  protected static final String SYSTEM_OUT = "system-out";
  /** The name attribute name. */
  protected static final String ATTR_NAME = "name";
  /** The time attribute name. */
  protected static final String ATTR_TIME = "time";
  /** The errors attribute name. */
  protected static final String ATTR_ERRORS = "errors";
  /** The failures attribute name. */
  protected static final String ATTR_FAILURES = "failures";
  /** The tests attribute name. */
  protected static final String ATTR_TESTS = "tests";
  /** The type attribute name. */
  protected static final String ATTR_TYPE = "type";
  /** The message attribute name. */
  protected static final String ATTR_MESSAGE = "message";
  /** The value attribute name. */
  protected static final String ATTR_VALUE = "value";
  /** The classname attribute name. */
  protected static final String ATTR_CLASSNAME = "classname";

  /** The root element of the xml file. */
  protected XmlElement rootElement;
  /** Mapping between tests and their xml elements. */
  protected Hashtable testElements = new Hashtable();
  
  /**
   * These counters feed the tests, errors and failures attributes written in close().
   */
  private int runCount = 0;
  private int errorCount = 0;
  private int failureCount = 0;
}
