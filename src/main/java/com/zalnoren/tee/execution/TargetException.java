package com.zalnoren.tee.execution;

/**
 * Exception to indicate a problem with the target that runs the tests.
 */
public class TargetException extends Exception {

    /** SerialVersionUID. */
    private static final long serialVersionUID = 7081392213524409161L;

    public TargetException(String message) {
        super(message);
    }

    public TargetException(Throwable cause) {
        super(cause);
    }

    public TargetException(String message, Throwable cause) {
        super(message, cause);
    }
}
