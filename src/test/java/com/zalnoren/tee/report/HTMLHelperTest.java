/*
 * Checks that indenting an empty string by 2 gives an empty string.
 */
package com.zalnoren.tee.report;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTMLHelperTest {

    @Test
    public void indentsEmptyText() {
        assertEquals("", HTMLHelper.getIndentString(2, ""));
    }
}
