package com.zalnoren.tee.report;

import com.zalnoren.tee.execution.event.TaskEvent;
import com.zalnoren.tee.execution.event.TestCaseStateEvent;
import com.zalnoren.tee.execution.event.TestExecutorStateEvent;
import com.zalnoren.tee.execution.event.TestLogEvent;
import com.zalnoren.tee.execution.event.TestStateEvent;
import com.zalnoren.tee.execution.manager.TestResult;

/**
 * A Reporter receives events fired from a {@link TestExecutor} and organizes the logging of a test run. It obtains {@link TestLog}
 * objects and forwards the upcoming for them events to the responsible log. After finishing receiving and
 * forwarding the events the Reporter could return a summary run report called {@link TestResult}.
 */
public interface Reporter
{
    /**
     * This is a unit label string for time values.
     */
    String MILLIS = "ms";

    /**
     * This is a unit label string for memory amounts.
     */
    String BYTES = "bytes";

    /**
     * Invoked on receiving a new test executor state event
     */
    void handleTestExecutorStateEvent(TestExecutorStateEvent event);

    /**
     * Invoked on receiving a test log event
     */
    void handleTestLogEvent(TestLogEvent event);

    /**
     * Invoked to handle a test state event
     */
    void handleTestStateEvent(TestStateEvent event);

    /**
     * Invoked to handle a test case state event
     */
    void handleTestCaseStateEvent(TestCaseStateEvent event);

    /**
     * Invoked to handle a task event
     */
    void handleTaskEvent(TaskEvent event);

    /**
     * Returns a summary run report called {@link TestResult}
     */
    TestResult getResult();

    /**
     * Closes the reporter
     */
    void close();
}
