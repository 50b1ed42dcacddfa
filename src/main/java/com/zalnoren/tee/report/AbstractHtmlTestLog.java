package com.zalnoren.tee.report;

import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.tfw.runner.log.Level;
import com.zalnoren.tee.tfw.runner.log.Log;
import com.zalnoren.tee.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * Base for html log implementation. Test starts, test ends and stack traces
 * are flushed to the summary file as soon as they are written.
 * 
 * The available test log properties are:
 * <li><i>output.dir</i> - the directory to which logs are written - a <code>File</code> (required)
 * 
 */
public abstract class AbstractHtmlTestLog extends AbstractTestLog {
  
  private File summaryFile;
  
  /**
   * Initialize a html log implementation.
   * 
   * @param rep the reporter
   * @param tci the test info
   * @param props the test log properties
   * @throws IOException if the log cannot be accessed for writting
   */
  public AbstractHtmlTestLog(Reporter rep, TestCaseInfo tci, Map props) throws IOException {
    super(rep, tci, props);
    // continue with the initialization if only logging is enabled
    if (!nolog) {
      final File dir = (File) props.get(TestLogFactory.DIR);
      final String normalizedName = Util.normalizeFileName(testId.getName());
      // The test directory is named after the normalized test name and the version, e.g. name
      // "Foo" with version "2" gives "Foo_2".
      baseDir = Util.newDir(dir, normalizedName + '_' + testId.getVersion(), true);
      String timeDir = null;
      boolean isRestarting = RestartUtil.isRestarting();
      // On a restart the file name recorded by the previous run is reused and baseDir is not
      // created here. timeDir stays null and no headers are written.
      if (isRestarting) {
        summaryFileName = RestartUtil.logFile;
      } else {
        if (!baseDir.exists()) {
          if (!baseDir.mkdirs()) {
            throw new IOException("Failed to create test dir: " + testId.getName());
          }
        }
        timeDir = Util.getCurrentTime();
        summaryFileName = timeDir + ".html";
        // Recorded so that a restarted run appends to this same summary file.
        RestartUtil.logFile = summaryFileName;
      }
      
      summaryFile = new File(baseDir, summaryFileName);
      if (!summaryFile.exists()) {
        summaryFile.createNewFile();
      }
      try {
        // The file is appended to when restarting and truncated otherwise, so the HTML headers are
        // written only once per file.
        testLog = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(summaryFile.getAbsolutePath(), isRestarting)));
        if (!isRestarting) {
          // write the HTML headers
          HTMLHelper.writeDefaultHeader(timeDir, testLog);
          // log the test info
          testLog.write(testId.getName() + ": " + testId.getVersion());
          // new line
          HTMLHelper.newLine(testLog);
          // write the time at which the test has started
          testLog.write("Test started at: " + timeDir);
          // if there were any levels to write - write link to them
          if (createLevelLegend(dir)) {
            // 2 more new lines
            HTMLHelper.newLine(testLog);
            HTMLHelper.newLine(testLog);
            
            HTMLHelper.addLink(getRelativePath(dir.getPath(), baseDir.getPath()) + 
                getLegendName(), "Click here for test levels' description", testLog);
          }
          // 2 more new lines
          HTMLHelper.newLine(testLog);
          HTMLHelper.newLine(testLog);
          
          // open the pre tag, closed in close()
          testLog.write("<PRE>");
          // open the font tag, closed in close()
          testLog.write("<FONT size=\"" + FONTSIZE + "\">");
        }
      } catch (IOException ioe) {
        // The writer is closed before rethrowing so a failed header write does not leave the file
        // open.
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
  
  // always a fixed relative path, regardless of the arguments
  private static String getRelativePath(String to, String from) {
    return "../../../";
  }
  
  public File getTestLogPath() {
    return summaryFile;
  }
  
  /**
   * Each start line is flushed at once so the summary file shows progress even if the run stops.
   * It is then handed on to dumpTestStart.
   */
  protected void printTestStart(TestLogInfo current) throws IOException {
    // form the string which will be written in the test log
    String toWrite = HTMLHelper.getIndentString(current.getIndent(), 
        current.getName());
    // decorate the text
    toWrite = HTMLHelper.addDivDecoration(current.getName(), null, true, 
        toWrite);
    // color the text
    toWrite = HTMLHelper.getColoured(toWrite, HTMLHelper.byteArrayToRGB(Level.NONE.getColor()));
    // write the info to the logging stream
    testLog.write(toWrite);
    // new line
    testLog.newLine();
    // flush
    testLog.flush();

    dumpTestStart(current);
  }
  
  /**
   * Timing lines are written only for stamped tests, one indent level deeper than the test line.
   */
  protected void printTestEnd(TestLogInfo current) throws IOException {
    String toWrite = "";
    if (current.isStamped()) {
      final PerformanceData pdata = current.getPerformanceData();
      // form and write the performance data of the test
      toWrite = HTMLHelper.getIndentString(current.getIndent() + 1, 
          "Elapsed time: " + pdata.getElapsedTime() + ' ' + 
          Reporter.MILLIS);
      testLog.write(HTMLHelper.decorateText(toWrite, "I"));
      // new line
      testLog.newLine();
      // form and write the information for the used heap memory
      toWrite = HTMLHelper.getIndentString(current.getIndent() + 1, 
          "Heap memory delta: " + pdata.getUsedHeapMemoryDelta() + ' ' + 
          Reporter.BYTES);
      testLog.write(HTMLHelper.decorateText(toWrite, "I"));
      // new line
      testLog.newLine();
    }
    
    String res = "";
    if (current.getLevel() != Level.NONE) {
      // A level named "FAILED" gives the prefix "[FAILED] ". Level.NONE gives no prefix.
      res = '[' + current.getLevel().getName() + ']';
    }
    res = res.length() > 0 ? res + ' ' : res;
    toWrite = HTMLHelper.getIndentString(current.getIndent(), res + 
        current.getName());
    // decorate the text
    toWrite = HTMLHelper.addDivDecoration(current.getName(), 
        current.getLevel() == Level.NONE ? null : current.getLevel().getName(), 
        false, toWrite);
    // color the text
    toWrite = HTMLHelper.getColoured(toWrite, HTMLHelper.byteArrayToRGB(
        current.getLevel().getColor()));
    // write the info to the logging stream
    testLog.write(toWrite);
    // new line
    testLog.newLine();
    // new line
    testLog.newLine();
    // flush
    testLog.flush();

    dumpTestEnd(current);
  }

  /**
   * Only logs carrying a throwable write to the HTML file, as a stack trace one level below the
   * test. Every log still goes to dumpLog.
   */
  protected void printLog(Log log, TestLogInfo current) throws IOException {
    final Throwable t = log.getThrowable();
    if (t != null) {
      final String toWrite = Util.getStackTrace(t);
      // indent the stack trace
      testLog.write(HTMLHelper.getIndentString(current.getIndent() + 1, 
          toWrite, true));
      testLog.newLine();
      testLog.flush();
    }

    dumpLog(log, current);
  }
  
  /**
   * Unlike the other writes, this line is not flushed here.
   */
  protected void printInterrupted() throws IOException {
    String toWrite = "TEST INTERRUPTED!";
    fullConsoleLog(toWrite);
    testLog.write(toWrite);
    testLog.newLine();
  }
  
  public void flush() {
  }

  /**
   * The closing FONT and PRE tags match the ones opened in the constructor. super.close() runs
   * even if writing them fails.
   */
  public void close() {
    try {
      if (!nolog) {
        // end the font tag matching the one written in the
        // begining of the log
        try {
          testLog.write("</FONT>");
          // end the pre tag matching the one written in the
          // begining of the log
          testLog.write("</PRE>");
          HTMLHelper.closeHTML(testLog);
        } catch (IOException ioe) {
          if (LogManager.isErrorEnabled()) {
            LogManager.error(ioe.getMessage(), ioe);
          }
        }
      }
    } finally {
      super.close();
    }
  }
  
  /** The font size used in the html log files. */
  private static final String FONTSIZE = "2";
  
}
