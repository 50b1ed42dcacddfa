package com.zalnoren.tee.tfw.runner;

import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.tfw.runner.log.Log;

/**
 * Receives the events of a runner.
 */
public interface RunnerListener {

    /** The state of a test that has started. */
    public static final int TEST_STARTED = 1;

    /** The state of a test that has ended. */
    public static final int TEST_ENDED = 2;

    /**
     * A test logged something.
     */
    void logReceived(TestInfo testInfo, Log log);

    /**
     * A test started ({@link #TEST_STARTED}) or ended ({@link #TEST_ENDED}).
     */
    void testStateChanged(TestInfo test, int state);

    /**
     * The run changed its state.
     */
    void stateChanged(TestCaseState state);
}
