package com.zalnoren.tee.report.impl;

import com.zalnoren.tee.tfw.runner.log.Level;

/**
 * Counts the ended test cases of a project by level: index 0 is the total, 1 to 5 count Error,
 * Failed, Passed, Skipped and None. The counts can be taken out and put back, so that they
 * survive a restart.
 */
public class ResultHolder {

    /** The levels counted at indexes 1 to 5. */
    private static final Level[] LEVELS = {Level.ERROR, Level.FAILED, Level.PASSED, Level.SKIPPED, Level.NONE};

    private final int[] counts = new int[LEVELS.length + 1];

    public ResultHolder() {
    }

    /**
     * Continues from counts taken by {@link #getData()}.
     */
    public ResultHolder(int[] data) {
        System.arraycopy(data, 0, counts, 0, Math.min(data.length, counts.length));
    }

    /**
     * Counts a test case that ended with the given level.
     */
    public synchronized void endTest(Level level) {
        counts[0]++;
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i] == level) {
                counts[i + 1]++;
            }
        }
    }

    public synchronized int getCount(int index) {
        return counts[index];
    }

    /**
     * Returns the highest default level that some test case ended with, or NONE.
     */
    public synchronized Level getGeneralLevel() {
        Level general = Level.NONE;
        for (int i = 0; i < LEVELS.length; i++) {
            if (counts[i + 1] > 0 && Level.compareDefaultLevels(LEVELS[i], general)) {
                general = LEVELS[i];
            }
        }
        return general;
    }

    public synchronized int[] getData() {
        return counts.clone();
    }
}
