package com.zalnoren.tee.execution.event;

import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.TestExecutorState;

/**
 * Represents an event signaling new {@link TestExecutorState} is
 * set.
 * 
 */
public class TestExecutorStateEvent extends TestExecutorEvent {

    private static final long       serialVersionUID = -8548469824025255211L;

    private final TestExecutorState state;
    /**
     * Null when the change concerns the executor as a whole rather than one task.
     */
    private final Task              task;

    /**
     * 
     * @param source
     *            the source of the event.
     * @param task
     *            the task on which new state is set or null if the event
     *            concerns the executor itself not particular task.
     * @param state
     *            the new state.
     * @throws IllegalArgumentException
     *             when state passed is null.
     */
    public TestExecutorStateEvent(TestExecutor source, Task task,
            TestExecutorState state) {
        super(source);
        // Only state is required; task may be null.
        if (state == null) {
            throw new IllegalArgumentException(
                    "Non null state expected!");
        }
        this.state = state;
        this.task = task;
    }

    /**
     * Returns string representation useful for logging.
     * 
     * @return this TestExecutorStateEvent's string representation.
     */
    public String toString() {
        // For executor-wide events task prints as "null".
        return "TestExecutorStateEvent[ executor=" + getTestExecutor()
                + ", state=" + state + ", task=" + task + " ]";
    }

    /**
     * Returns the concrete task on which the state has changed.
     * 
     * @return the concrete task on which the state has changed or null if this
     *         event relates to changes on the executor itself not on concrete
     *         task.
     */
    public Task getTask() {
        return task;
    }

    /**
     * Returns the new state.
     * <p>
     * The returned state is never null.
     * </p>
     * 
     * @return the new state.
     */
    public TestExecutorState getTestExecutorState() {
        return state;
    }
}
