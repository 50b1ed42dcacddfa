package com.zalnoren.tee.execution.event;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.tfw.runner.log.Log;

/**
 * Carries the log of one test within a test case. All three references are non-null after
 * construction.
 */
public class TestLogEvent extends TestExecutorEvent {

    private static final long serialVersionUID = 284368448150121202L;

    private final TestCaseInfo testCase;
    private final TestInfo     test;
    private final Log          log;

    /**
     * @param source
     *            the source {@link TestExecutor} generated this event.
     * @param testCase
     *            the involved {@link TestCaseInfo} information object.
     * @param test
     *            the involved {@link TestInfo} information object.
     * @param log
     *            the {@link Log} used.
     * @throws IllegalArgumentException
     *             if any of testCase, test or log is null.
     */
    public TestLogEvent(TestExecutor source, TestCaseInfo testCase, TestInfo test,
            Log log) {
        super(source);
        // Checks run in argument order, so the message names the first null argument.
        if (testCase == null) {
            throw new IllegalArgumentException("testCase");
        }
        if (test == null) {
            throw new IllegalArgumentException("test");
        }
        if (log == null) {
            throw new IllegalArgumentException("log");
        }
        this.testCase = testCase;
        this.test = test;
        this.log = log;
    }

    /**
     * Returns string representation useful for logging.
     * 
     * @return this TestLogEvent string representation.
     */
    public String toString() {
        // The test case is left out; only executor, test and log appear.
        return "TestLogEvent[ executor=" + getTestExecutor() + ", test="
                + test + ", log=" + log + " ]";
    }

    /**
     * Returns the involved test case.
     * 
     * @return the involved test case. Is never null.
     */
    public TestCaseInfo getTestCaseInfo() {
        return testCase;
    }

    /**
     * Returns the involved test.
     * 
     * @return the involved test. Is never null.
     */
    public TestInfo getTestInfo() {
        return test;
    }

    /**
     * Returns the involved log.
     * 
     * @return the involved log. Is never null.
     */
    public Log getLogInfo() {
        // Returns the Log passed to the constructor.
        return log;
    }
}
