/*
 * Checked exception for the testing framework, carrying a message, a wrapped cause, or both.
 */
package com.zalnoren.tee.tfw;

public class TestingFrameworkException extends Exception {

    private static final long serialVersionUID = -6183109096272394476L;

    public TestingFrameworkException(String msg) {
        super(msg);
    }

    public TestingFrameworkException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * The detail message comes from the cause's toString, or is null when the cause is null.
     */
    public TestingFrameworkException(Throwable t) {
        super(t);
    }
}
