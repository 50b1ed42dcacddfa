package com.zalnoren.tee.report;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.event.TestLogEvent;
import com.zalnoren.tee.execution.event.TestStateEvent;
import com.zalnoren.tee.tfw.runner.log.Level;

import java.io.File;

/**
 * A TestLog receives events fired from a {@link TestCaseRunner} and organizes the logging of a single test case. How
 * a single test case is logged (output dir, file name, etc.) is not determined by this interface or this framework,
 * it is up to the implementation.
 */
public interface TestLog
{
    /**
     * Handles a test log event
     */
    void handleLogEvent(TestLogEvent event) throws Exception;

    /**
     * Handles a test state event. May be called several times during a single test case execution
     */
    void handleStateEvent(TestStateEvent event) throws Exception;

    /**
     * Returns the test case info
     */
    TestCaseInfo getTestCaseInfo();

    /**
     * Returns the test log level
     */
    Level getLevel();

    /**
     * Interrupts the test log
     */
    void interrupt();

    /**
     * Relative base dir name
     */
    public String getBaseDirName();

    /**
     * Returns the test log file name
     */
    String getTestLogFileName();

    /**
     * Returns the test log path
     */
    File getTestLogPath();

    /**
     * Returns the performance data of the test case
     */
    PerformanceData getPerformanceData();

    /**
     * Flushes all open streams
     */
    void flush();

    /**
     * Closes all open streams
     */
    void close();
}
