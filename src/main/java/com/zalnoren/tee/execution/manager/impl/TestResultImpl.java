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
     * The message is derived from the status, e.g. 3 gives "Tests failed.".
     */
    public TestResultImpl(int status, String reportLocation) {
        this.status = status;
        this.message = getMessage(status);
        this.reportLocation = reportLocation;
    }


    /**
     * Example: Level.ERROR maps to status 4, whose message is "Error occured.".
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



    // status codes: 1 skipped, 2 passed, 3 failed, 4 error, Integer.MAX_VALUE unknown
    private static int getStatus(Level level) {
        // Levels are compared by identity; null or any other level yields Integer.MAX_VALUE.
        if(level == Level.PASSED) {
            return 2;
        }
        if(level == Level.SKIPPED) {
            return 1;
        }
        if(level == Level.FAILED) {
            return 3;
        }
        if(level == Level.ERROR) {
            return 4;
        }

        return Integer.MAX_VALUE;
    }


    private static String getMessage(int status) {
        switch(status) {
            case 1:
                return MSG_SKIPPED;
            case 2:
                return MSG_PASSED;
            case 3:
                return MSG_FAILED;
            case 4:
                return MSG_ERROR;
            // Any other code, including 0 and Integer.MAX_VALUE, gets the unknown message.
            default:
                return MSG_UNKNOWN;
        }
    }


}
