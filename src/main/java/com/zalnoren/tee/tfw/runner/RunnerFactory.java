package com.zalnoren.tee.tfw.runner;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.tree.TreeList;

/**
 * Creates the runner of a test case.
 */
public interface RunnerFactory {

    /**
     * Creates a runner.
     *
     * @param testCase the test case
     * @param tcRoot the loaded test case: one object, or an <code>Object[]</code>
     * @param configuration the test case's configuration data, or <code>null</code>
     * @param env the environment: bundle context, feature map and library of the test case
     * @param listener receives the runner's events
     * @return the new runner
     */
    Runner newRunner(TestCaseInfo testCase, Object tcRoot, TreeList configuration, Object[] env,
            RunnerListener listener);
}
