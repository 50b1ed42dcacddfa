package com.zalnoren.tee.it.cases;

import com.zalnoren.tee.execution.RestartUtil;

import org.osgi.framework.BundleContext;

/**
 * The first test restarts the framework and, in its second half, passes; the others run once,
 * after the restart.
 */
public class RestartTests {
    private BundleContext context;

    public void setBundleContext(BundleContext context) {
        this.context = context;
    }

    public void testARestart() throws Exception {
        if (!RestartUtil.isRestarting()) {
            System.out.println("first half");
            RestartUtil.requestRestart();
            context.getBundle(0).update();
            RestartUtil.waitForRestart();
        }
        System.out.println("second half");
    }

    public void testBPasses() {
    }

    public void testCFails() {
        throw new AssertionError("fails after the restart");
    }
}
