package com.zalnoren.tee.execution.manager.impl;

/**
 * Exception to indicate that a project or test case cannot be built.
 */
public class ProjectBuilderException extends Exception {

    /** SerialVersionUID. */
    private static final long serialVersionUID = -3313049611230562876L;

    public ProjectBuilderException(String message) {
        super(message);
    }

    public ProjectBuilderException(Throwable cause) {
        super(cause);
    }

    public ProjectBuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
