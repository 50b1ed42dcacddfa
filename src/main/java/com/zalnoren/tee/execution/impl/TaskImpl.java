/*
 * Holds a task's name, test cases, options and properties for serialization. The constructor
 * rejects every null or empty input, so each getter returns a non-null value and the test case
 * array has at least one entry.
 */
package com.zalnoren.tee.execution.impl;

import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TaskOptions;
import com.zalnoren.tee.execution.TestCaseInfo;

import java.io.Serializable;
import java.util.Dictionary;

/**
 * Simplest implementation of the <i><code>Task</code></i> interface.
 *
 */
public class TaskImpl implements Task, Serializable {

    private static final long serialVersionUID = -3617628613664193655L;

    private final String name;
    private final TestCaseInfo[] testCases;
    private final TaskOptions options;
    private final Dictionary properties;

    public TaskImpl(String name, TestCaseInfo[] testCases,
                    TaskOptions options, Dictionary properties) {
        // An empty name is rejected just like null, with IllegalArgumentException, while null
        // options or properties raise NullPointerException instead.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Null or empty name");
        }
        this.name = name;

        if (testCases == null || testCases.length == 0) {
            throw new IllegalArgumentException("Null or empty entry list");
        }
        this.testCases = testCases;

        if (options == null) {
            throw new NullPointerException("options");
        }
        this.options = options;

        if (properties == null) {
            throw new NullPointerException("properties");
        }
        this.properties = properties;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalnoren.tee.execution.Task#getName()
     */
    public String getName() {
        return name;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalnoren.tee.execution.Task#getOptions()
     */
    public TaskOptions getOptions() {
        return options;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalnoren.tee.execution.Task#getTestCases()
     */
    public TestCaseInfo[] getTestCases() {
        // Each call builds a new shallow copy, so callers can replace or reorder entries without
        // affecting this task; the TestCaseInfo objects themselves are shared.
        TestCaseInfo[] res = new TestCaseInfo[testCases.length];
        System.arraycopy(testCases, 0, res, 0, res.length);
        return res;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalnoren.tee.execution.Task#getProperties()
     */
    public Dictionary getProperties() {
        // The same Dictionary instance is returned on every call, so changes made through it are
        // seen by every holder of this task.
        return properties;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Only the name is included, so a task named "smoke" prints as "Task[ smoke ]".
        return "Task[ " + name + " ]";
    }

}
