package com.zalnoren.tee.execution.event;

import com.zalnoren.tee.execution.TestExecutor;

/**
 * Represents an event concerning {@link com.zalnoren.tee.execution.TestExecutor}
 * produced through it. <br>
 * Considered a concrete {@link #getSource source} of the event is the
 * {@link com.zalnoren.tee.execution.TestExecutor} it is produced by.
 * <p>
 * See {@link Event}.
 * </p>
 * 
 * 
 */
public abstract class TestExecutorEvent extends Event {

    private static final long serialVersionUID = 2740945768800057430L;

    /**
     * @param source
     *            the source {@link TestExecutor} generated this event.
     */
    public TestExecutorEvent(TestExecutor source) {
        super(source);
    }

    /**
     * Returns the {@link com.zalnoren.tee.execution.TestExecutor}.<br>
     * The method is same as the inherited
     * {@link java.util.EventObject#getSource} except the fact that its type is
     * explicit.
     * 
     * @return the {@link com.zalnoren.tee.execution.TestExecutor}.
     */
    public TestExecutor getTestExecutor() {
        // The cast holds because the only constructor takes a TestExecutor. EventObject keeps its
        // source transient, so after deserialization this returns null.
        return (TestExecutor) getSource();
    }
}
