/*
 * testContext fails unless setBundleContext and setUp have both run on this instance first; setUps
 * counts the setUp calls, and testSecond always passes.
 */
package com.zalnoren.tee.it.cases;

import org.osgi.framework.BundleContext;

/** Two passing tests; the bundle context is handed in first. */
public class PassingTests {
    private BundleContext context;
    private int setUps;

    public void setBundleContext(BundleContext context) {
        this.context = context;
    }

    protected void setUp() {
        setUps++;
    }

    public void testContext() {
        if (context == null || setUps == 0)
            throw new AssertionError("no bundle context or no setUp");
    }

    public void testSecond() {
    }
}
