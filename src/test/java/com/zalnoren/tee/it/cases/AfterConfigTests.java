/*
 * Passes only if the framework holds no it.helper or it.leftover bundle, the system properties
 * it.prop and it.bundle.prop are unset, and no configuration has the pid it.pid.
 */
package com.zalnoren.tee.it.cases;

import org.osgi.framework.BundleContext;

/** Checks that the configuration of the test case before has been undone. */
public class AfterConfigTests {
    private BundleContext context;

    public void setBundleContext(BundleContext context) {
        this.context = context;
    }

    public void testUndone() throws Exception {
        ConfigTests.check(ConfigTests.bundle(context, "it.helper") == null, "helper bundle left");
        ConfigTests.check(System.getProperty("it.prop") == null, "it.prop left");
        ConfigTests.check(System.getProperty("it.bundle.prop") == null, "it.bundle.prop left");
        ConfigTests.check(ConfigTests.configuration(context, "it.pid") == null, "configuration left");
        ConfigTests.check(ConfigTests.bundle(context, "it.leftover") == null, "leftover bundle left");
    }
}
