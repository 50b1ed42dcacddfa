package com.zalnoren.tee.tfw.runner;

/**
 * Exception to indicate a problem in a test case runner.
 */
public class RunnerException extends Exception {

    /** SerialVersionUID. */
    private static final long serialVersionUID = 4533893870452221017L;

    public RunnerException(String message) {
        super(message);
    }

    public RunnerException(Throwable cause) {
        super(cause);
    }

    public RunnerException(String message, Throwable cause) {
        super(message, cause);
    }
}
