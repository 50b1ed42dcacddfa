package com.zalnoren.tee.execution.event;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.tfw.runner.TestCaseState;

/**
 * Signals a test case moving to a new state. Test case and state are never null after
 * construction.
 */
public class TestCaseStateEvent extends TestExecutorEvent {

    private static final long   serialVersionUID = 8408517448731574433L;

    private final TestCaseInfo  testCase;
    private final TestCaseState state;

    /**
     * Constructor.
     * 
     * @param source
     *            the source {@link TestExecutor} generated this event.
     * @param testCase
     *            the test case used to generate this event
     * @param state
     *            the new state of the test case
     * @throws java.lang.IllegalArgumentException
     *             if testCase or state is null.
     */
    public TestCaseStateEvent(TestExecutor source, TestCaseInfo testCase,
            TestCaseState state) {
        // super runs first, so a null source is rejected before the argument checks.
        super(source);
        if (testCase == null) {
            throw new IllegalArgumentException("testCase");
        }
        if (state == null) {
            throw new IllegalArgumentException("state");
        }
        this.testCase = testCase;
        this.state = state;
    }

    /**
     * Returns string representation useful for logging.
     * 
     * @return this TestCaseStateEvent's string representation.
     */
    public String toString() {
        // getTestExecutor casts the source. Executor, test case and state all print through their
        // own toString.
        return "TestCaseStateEvent[ executor=" + getTestExecutor() + ", tc="
                + testCase + ", state=" + state + " ]";
    }

    /**
     * Returns the test case used that generated this event.
     * 
     * @return the test case used that generated this event. Is never null.
     */
    public TestCaseInfo getTestCaseInfo() {
        return testCase;
    }

    /**
     * Returns the relevant state.
     * <p>
     * The returned state is never null.
     * </p>
     * 
     * @return the relevant state.
     */
    public TestCaseState getTestCaseState() {
        return state;
    }
}
