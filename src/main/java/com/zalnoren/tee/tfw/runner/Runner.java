package com.zalnoren.tee.tfw.runner;

import com.zalnoren.tee.execution.TestInfo;

/**
 * Runs the tests of one test case.
 */
public interface Runner {

    /**
     * Performs the action: EXECUTE runs the tests and returns when they end, INTERRUPT stops the
     * run before its next test, DISPOSE drops what the runner holds.
     */
    void performAction(TestCaseAction action) throws RunnerException;

    /**
     * Returns the state of the run.
     */
    TestCaseState getState();

    /**
     * Returns the root of the tests tree.
     */
    TestInfo getTestsTree();

    /**
     * Returns the running test, or <code>null</code>.
     */
    TestInfo getCurrentTest();
}
