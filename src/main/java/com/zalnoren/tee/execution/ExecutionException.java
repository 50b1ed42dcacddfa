package com.zalnoren.tee.execution;

/**
 * Exception to indicate a problem while a test executor runs or interrupts a task.
 */
public class ExecutionException extends Exception {

    /** SerialVersionUID. */
    private static final long serialVersionUID = 2960738451125937106L;

    public ExecutionException(String message) {
        super(message);
    }

    public ExecutionException(Throwable cause) {
        super(cause);
    }

    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
