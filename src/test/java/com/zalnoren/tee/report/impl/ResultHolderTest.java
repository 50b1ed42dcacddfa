/*
 * Checks ResultHolder's per-level counts and highest level, and that a holder built from another's
 * data keeps counting from those figures.
 */
package com.zalnoren.tee.report.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalnoren.tee.tfw.runner.log.Level;

import org.junit.Test;

public class ResultHolderTest {

    @Test
    public void countsByLevelAndGivesTheHighest() {
        ResultHolder holder = new ResultHolder();
        assertEquals(Level.NONE, holder.getGeneralLevel());
        holder.endTest(Level.PASSED);
        holder.endTest(Level.SKIPPED);
        // SKIPPED does not outrank PASSED.
        assertEquals(Level.PASSED, holder.getGeneralLevel());
        holder.endTest(Level.FAILED);
        holder.endTest(Level.PASSED);
        assertEquals(Level.FAILED, holder.getGeneralLevel());
        // After PASSED, SKIPPED, FAILED, PASSED: index 0 holds the total 4, index 2 the one
        // failure, 3 the two passes and 4 the one skip.
        assertArrayEquals(new int[] {4, 0, 1, 2, 1, 0}, holder.getData());
        holder.endTest(Level.ERROR);
        assertEquals(Level.ERROR, holder.getGeneralLevel());
    }

    @Test
    public void carriesCountsAcrossARestart() {
        ResultHolder before = new ResultHolder();
        before.endTest(Level.FAILED);
        // The new holder starts from the copied counts, so its total is 2 and its failure count 1.
        ResultHolder after = new ResultHolder(before.getData());
        after.endTest(Level.PASSED);
        assertEquals(2, after.getCount(0));
        assertEquals(1, after.getCount(2));
        assertEquals(Level.FAILED, after.getGeneralLevel());
    }
}
