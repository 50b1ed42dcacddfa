package com.zalnoren.tee.execution.event;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.TestInfo;

/**
 * Signals a test's state.
 * <p>
 * See {@link Event}.
 * </p>
 * 
 * 
 */
public class TestStateEvent extends TestExecutorEvent {

    private static final long  serialVersionUID = 2149190156192175080L;

    /**
     * Defined state values. The constructor accepts any int, so other values pass through
     * unchecked.
     */
    public static final int    TEST_STARTED     = 1;
    public static final int    TEST_ENDED       = 2;

    private final TestCaseInfo testCase;
    private final TestInfo     test;
    private final int          state;

    /**
     * @param source
     *            the source {@link TestExecutor} generated this event.
     * @param testCase
     *            the associated test case.
     * @param test
     *            the associated test.
     * @param state
     *            the new state of the test.
     * @throws IllegalArgumentException
     *             if testCase or test is null.
     */
    public TestStateEvent(TestExecutor source, TestCaseInfo testCase,
            TestInfo test, int state) {
        super(source);
        if (testCase == null) {
            throw new IllegalArgumentException("testCase");
        }
        if (test == null) {
            throw new IllegalArgumentException("test");
        }
        this.testCase = testCase;
        this.test = test;
        // Not checked against TEST_STARTED or TEST_ENDED.
        this.state = state;
    }

    /**
     * Returns string representation useful for logging.
     * 
     * @return this TestStateEvent string representation.
     */
    public String toString() {
        // State prints as its raw number, e.g. 1 for TEST_STARTED. The test case is not included.
        return "TestStateEvent[ executor=" + getTestExecutor() + ", test="
                + test + ", state=" + state + " ]";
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
     * Returns the new state of the test.
     * 
     * @return the new state of the test.
     */
    public int getTestState() {
        return state;
    }
}
