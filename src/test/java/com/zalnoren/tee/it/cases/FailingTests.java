package com.zalnoren.tee.it.cases;

/** One test fails, one errs, one passes. */
public class FailingTests {
    public void testErrs() {
        throw new IllegalStateException("boom");
    }

    public void testFails() {
        throw new AssertionError("expected 1 but was 2");
    }

    public void testPasses() {
    }
}
