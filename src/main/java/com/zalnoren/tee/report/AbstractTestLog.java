/*
 * Builds a test log from a stream of start, end and log events for one test case. Each started
 * test becomes a TestLogInfo whose parent is the test that was running, so `current` is the top of
 * a stack kept through parent links, and `root` is the first test started. Each start and end
 * records the time and used heap, and log levels are folded into `root` through the static
 * `RestartUtil.testCaseResult`, which every instance shares. Subclasses supply the printing hooks,
 * which run only when logging is on, and `close()` captures the root's performance data and resets
 * the shared result.
 */
package com.zalnoren.tee.report;

import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.execution.event.TestLogEvent;
import com.zalnoren.tee.execution.event.TestStateEvent;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.tfw.runner.log.Level;
import com.zalnoren.tee.tfw.runner.log.Log;
import com.zalnoren.tee.util.Id;
import com.zalnoren.tee.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

public abstract class AbstractTestLog implements TestLog {
  /**
   * Shared by all instances and used to sample used heap as total minus free memory.
   */
  protected static Runtime runtime = Runtime.getRuntime();

  protected File baseDir;
  protected Id testId;
  protected BufferedWriter testLog;

  protected PerformanceData performanceData;
  protected String summaryFileName;

  protected final boolean nolog;
  protected final boolean cLog;
  protected final boolean measurementsTcGc;

  protected TestLogInfo root = null;
  private TestLogInfo current = null;
  private final TestCaseInfo testCaseInfo;

  /**
   * Each flag is read from the property map as a Boolean, and an absent entry gives false; a value
   * of another type fails with ClassCastException.
   */
  public AbstractTestLog(Reporter reporter, TestCaseInfo tci, Map logProps) {
    testCaseInfo = tci;
    testId = tci.getId();

    Boolean tmp = (Boolean) logProps.get(TestLogFactory.NO_LOG);
    nolog = tmp != null ? tmp.booleanValue() : false;

    tmp = (Boolean) logProps.get(TestLogFactory.C_LOG);
    cLog = tmp != null ? tmp.booleanValue() : false;

    tmp = (Boolean) logProps.get(TestLogFactory.MEASUREMENTS_TC_GC);
    measurementsTcGc = tmp == null ? false : tmp.booleanValue();
  }

  /**
   * Accepts a log event only while a test is open and only for the open test. It records the level
   * on that test, prints the event, then updates the root level from the shared result ordinal.
   */
  public synchronized void handleLogEvent(TestLogEvent event) throws IOException {
    Log log = event.getLogInfo();
    TestInfo info = event.getTestInfo();
    Level logLevel = log.getLevel();
    if (current == null) {
      if (LogManager.isErrorEnabled()) {
        LogManager.error("Received log event for unstarted test: " + info);
      }
      return;
    }

    // Compared by identity, so the event must carry the same TestInfo object that started the
    // test, not just an equal one.
    if (current.getTestInfo() != info) {
      if (LogManager.isErrorEnabled()) {
        LogManager.error("Received log event for wrong test: " + info);
      }
      return;
    }

    current.setLevel(logLevel);

    if (!nolog) {
      printLog(log, current);
    }

    // `RestartUtil.testCaseResult` is an ordinal index into `Level.defaults()`, starting at 0
    // after `close()`. When `compareDefaultLevels` accepts the new level over the saved one, the
    // new ordinal is stored and given to the root; otherwise the root gets the saved level again.
    Level savedLevel = Level.defaults()[RestartUtil.testCaseResult];
    if (Level.compareDefaultLevels(logLevel, savedLevel)) {
      RestartUtil.testCaseResult = logLevel.getOrdinal();
      root.setLevel(logLevel);
    } else {
      root.setLevel(savedLevel);
    }
  }

  public synchronized void handleStateEvent(TestStateEvent event) throws IOException {
    TestInfo info = event.getTestInfo();
    if (event.getTestState() == TestStateEvent.TEST_STARTED) {
      if (measurementsTcGc) {
        // `root` is null only before the first start, so garbage collection runs just before the
        // outermost test, and the memory sample that follows is taken after it.
        if (root == null) { //call gc only for top level test cases
          Util.callGarbageCollector();
        }
      }

      long usedMem = runtime.totalMemory() - runtime.freeMemory();
      long currentTime = System.currentTimeMillis();

      // Pushes a node whose parent is the previous `current`. `root` is assigned only once, so a
      // later top-level test started after the first one ends does not replace it.
      current = new TestLogInfo(current, info, currentTime, usedMem);
      if (root == null) {
        root = current;
      }

      if (!nolog) {
        printTestStart(current);
      }
    } else if (event.getTestState() == TestStateEvent.TEST_ENDED) {
      if (current == null) {
        if (LogManager.isErrorEnabled()) {
          LogManager.error("Received test-ended event for unknown test: " + info);
        }
        return;
      }

      // An end event for a test deeper in the stack unwinds to the matching ancestor. The inner
      // tests skipped this way are never stamped or printed. If no ancestor matches, the event is
      // dropped and `current` stays as it was.
      if (current.getTestInfo() != info) {
        if (LogManager.isErrorEnabled()) {
          LogManager.error("Received test-ended event for wrong test: " + info);
        }

        TestLogInfo tmp = current;
        boolean found = false;
        while ((tmp = tmp.getParent()) != null) {
          if (tmp.getTestInfo() == info) {
            current = tmp;
            found = true;
            break;
          }
        }
        if (!found) {
          return;
        }
      }

      try {
        // A non-compound test that ended without any level-setting log event is counted as passed.
        if ((current.getLevel() == Level.NONE) && (!current.isCompound())) {
          current.setLevel(Level.PASSED);
        }

        long currentTime = System.currentTimeMillis();

        if (measurementsTcGc) {
          if (current == root) { //call gc only for top level test cases
            Util.callGarbageCollector();
          }
        }

        long usedMem = runtime.totalMemory() - runtime.freeMemory();
        current.closeStamp(currentTime, usedMem);

        if (!nolog) {
          printTestEnd(current);
        }
      } finally {
        // Pops in a finally block so the stack still moves to the parent when printing throws
        // IOException.
        current = current.getParent();
      }
    }
  }

  public TestCaseInfo getTestCaseInfo() {
    return testCaseInfo;
  }

  public synchronized Level getLevel() {
    // Gives NONE until a test has started.
    return root != null ? root.getLevel() : Level.NONE;
  }

  public final synchronized String getBaseDirName() {
    // Gives null when logging is off or a subclass has not yet set `baseDir`.
    return nolog ? null
      : baseDir != null ? baseDir.getName() : null;
  }

  public final synchronized String getTestLogFileName() {
    return summaryFileName;
  }

  public final synchronized PerformanceData getPerformanceData() {
    return performanceData;
  }

  public abstract void flush();

  /**
   * Keeps the root's performance data for `getPerformanceData()` after the writer is gone. It
   * resets the shared result ordinal to 0 so the next test case starts from the first default
   * level.
   */
  public synchronized void close() {
    if (root != null) {
      performanceData = root.getPerformanceData();
    }
    if ((!nolog) && (testLog != null)) {
      try {
        testLog.close();
      } catch (IOException ioe) {
        if (LogManager.isErrorEnabled()) {
          LogManager.error("Failed to close log file for " + testId.getName(), ioe);
        }
      }
    }
    RestartUtil.testCaseResult = 0;
  }

  protected abstract void printTestStart(TestLogInfo current) throws IOException;

  protected abstract void printTestEnd(TestLogInfo current) throws IOException;

  protected abstract void printLog(Log log, TestLogInfo current) throws IOException;

  protected void fullConsoleLog(String s) {
    if (cLog) {
      System.out.println(s); //XXX: if we redirect sys-out we'll loose it here
    }
  }

  protected void dumpTestStart(TestLogInfo current) {
    if (!cLog) {
      return;
    }
    String toWrite = HTMLHelper.getIndentString(current.getIndent(), current.getName());
    fullConsoleLog(toWrite);
  }

  /**
   * Writes to the console only with console logging on. For a stamped test it first writes elapsed
   * time and heap delta one indent level deeper, then the result line in a div. For example, a
   * test named t1 at indent 1 with level name X gives `<div id="t1@end" result="X">  [X]
   * t1</div>`, then an empty line.
   */
  protected void dumpTestEnd(TestLogInfo current) {
    if (!cLog) {
      return;
    }

    String toWrite = "";
    if (current.isStamped()) {
      PerformanceData pdata = current.getPerformanceData();

      toWrite = HTMLHelper.getIndentString(current.getIndent() + 1,
          "Elapsed time: " + pdata.getElapsedTime() + ' ' + Reporter.MILLIS
      );
      fullConsoleLog(toWrite);
      toWrite = HTMLHelper.getIndentString(current.getIndent() + 1,
          "Heap memory delta: " + pdata.getUsedHeapMemoryDelta() + ' ' + Reporter.BYTES
      );
      fullConsoleLog(toWrite);
    }

    String res = "";
    if (current.getLevel() != Level.NONE) {
      res = '[' + current.getLevel().getName() + ']';
    }
    // Adds the separating space only when there is a bracketed level, so a NONE level leaves just
    // the name.
    res = (res.length() > 0 ? res + ' ' : res);

    toWrite = HTMLHelper.getIndentString(current.getIndent(), res + current.getName());
    toWrite = HTMLHelper.addDivDecoration(current.getName(),
        current.getLevel() == Level.NONE ? null : current.getLevel().getName(), false, toWrite);
    fullConsoleLog(toWrite);
    fullConsoleLog("");
  }

  /**
   * Only the throwable's stack trace reaches the console; an event without a throwable writes
   * nothing.
   */
  protected void dumpLog(Log log, TestLogInfo current) throws IOException {
    if (!cLog) {
      return;
    }
    Throwable t = log.getThrowable();
    if (t != null) {
      String toWrite = Util.getStackTrace(t);
      fullConsoleLog(HTMLHelper.getIndentString(current.getIndent() + 1, toWrite, false));
    }

  }

  protected abstract String getLegendName();

  protected Level[] getLevelsForLegend() {
    return Level.defaults();
  }

  /**
   * Writes the legend two directories above `base`, and only if it does not already exist. Any
   * throwable while writing makes the result false. A failure to close is logged as a warning and
   * does not change the result.
   */
  protected boolean createLevelLegend(File base) {
    boolean res = true;
    File legend = new File(base.getAbsolutePath() + "/../../", getLegendName());
    if (!legend.exists()) {
      BufferedWriter out = null;
      try {
        out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(legend)));
        HTMLHelper.printLevelsTable(getLevelsForLegend(), out);
      } catch (Throwable t) {
        res = false;
      } finally {
        try {
          if(out != null) {
            out.flush();
            out.close();
          }
        } catch(Exception e) {
          if (LogManager.isWarnEnabled()) {
            LogManager.warn("Failed to close legend file", e);
          }
        }
      }
    }
    return res;
  }
}
