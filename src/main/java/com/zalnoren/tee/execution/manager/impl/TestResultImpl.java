package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.manager.TestResult;
import com.zalnoren.tee.tfw.runner.log.Level;

/**
 * Implementation of the <code>TestResult</code>.
 */
public class TestResultImpl implements TestResult {

    private static final String MSG_SKIPPED = "Tests skipped.";
    private static final String MSG_PASSED = "Tests passed.";
    private static final String MSG_FAILED = "Tests failed.";
    private static final String MSG_ERROR = "Error occured.";
    private static final String MSG_UNKNOWN = "Unknown status.";


    private final int status;
    private final String message;

    private final String reportLocation;


    /**
     * The message is required; the report location may be null.
     */
    public TestResultImpl(int status, String message, String reportLocation) {
        if(message == null) {
            // (message expected)
            throw new NullPointerException("Message expected!");
        }

        this.status = status;
        this.message = message;
        this.reportLocation = reportLocation;
    }


    /**
     * The message is derived from the status, e.g. FAILED gives "Tests failed.".
     */
    public TestResultImpl(int status, String reportLocation) {
        this.status = status;
        this.message = getMessage(status);
        this.reportLocation = reportLocation;
    }


    /**
     * Example: Level.ERROR maps to status ERROR, whose message is "Error occured.".
     */
    public TestResultImpl(Level level, String reportLocation) {
        this(getStatus(level), reportLocation);
    }


    public int getStatus() {
        return status;
    }


    public String getMessage() {
        return message;
    }


    public String getLocation() {
        return reportLocation;
    }



    private static int getStatus(Level level) {
        // Levels are compared by identity; null or any other level yields UNKNOWN.
        if(level == Level.PASSED) {
            return PASSED;
        }
        if(level == Level.SKIPPED) {
            return SKIPPED;
        }
        if(level == Level.FAILED) {
            return FAILED;
        }
        if(level == Level.ERROR) {
            return ERROR;
        }

        return UNKNOWN;
    }


    private static String getMessage(int status) {
        switch(status) {
            case SKIPPED:
                return MSG_SKIPPED;
            case PASSED:
                return MSG_PASSED;
            case FAILED:
                return MSG_FAILED;
            case ERROR:
                return MSG_ERROR;
            // Any other code, including 0 and UNKNOWN, gets the unknown message.
            default:
                return MSG_UNKNOWN;
        }
    }


}
