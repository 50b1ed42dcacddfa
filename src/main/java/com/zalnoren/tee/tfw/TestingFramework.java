package com.zalnoren.tee.tfw;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.report.TestLogFactory;
import com.zalnoren.tee.tfw.runner.RunnerFactory;
import com.zalnoren.tee.tree.TreeList;
import com.zalnoren.tee.util.Id;

import java.net.URL;

/**
 * A testing framework, registered as an OSGi service under this interface's name. It creates the
 * runners of its test cases, their test logs, and reads their configuration data.
 */
public interface TestingFramework {

    /**
     * Returns the name and version that test cases give in TFW-Name and TFW-Version.
     */
    Id getId();

    /**
     * Returns the factory of the runners of this framework's test cases.
     */
    RunnerFactory getRunnerFactory();

    /**
     * Returns the factory of the test logs, or <code>null</code> when the framework has none.
     */
    TestLogFactory getTestLogFactory();

    /**
     * Loads the configuration data that the test case carries.
     */
    TreeList loadConfigurationData(TestCaseInfo testCaseInfo) throws TestingFrameworkException;

    /**
     * Loads the configuration data of an external config file.
     */
    TreeList loadConfigurationData(URL url) throws TestingFrameworkException;
}
