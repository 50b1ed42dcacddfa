/*
 * Two test classes check bundle states through the BundleContext that is handed in. ActionTests
 * expects it.resident resolved, it.doomed gone, it.helper installed or resolved and it.plain
 * active; Undone, run later, expects it.resident active again, it.doomed present and it.helper and
 * it.plain gone.
 */
package com.zalnoren.tee.it.cases;

import static com.zalnoren.tee.it.cases.ConfigTests.bundle;
import static com.zalnoren.tee.it.cases.ConfigTests.check;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** Checks the bundle actions of the test case's osgi-config, then (the second class) their undo. */
public class ActionTests {
    private BundleContext context;

    public void setBundleContext(BundleContext context) {
        this.context = context;
    }

    /**
     * An absent bundle reads as UNINSTALLED, so one comparison covers bundles that were removed
     * and bundles that were never there.
     */
    static int state(BundleContext context, String symbolicName) {
        Bundle b = bundle(context, symbolicName);
        return b == null ? Bundle.UNINSTALLED : b.getState();
    }

    public void testActions() {
        check(state(context, "it.resident") == Bundle.RESOLVED, "resident not stopped");
        check(state(context, "it.doomed") == Bundle.UNINSTALLED, "doomed not uninstalled");
        // Either state means the bundle is present but not started.
        check(state(context, "it.helper") == Bundle.INSTALLED || state(context, "it.helper") == Bundle.RESOLVED,
                "helper " + state(context, "it.helper"));
        check(state(context, "it.plain") == Bundle.ACTIVE, "plain " + state(context, "it.plain"));
    }

    /** Runs after the test case above. */
    public static class Undone {
        private BundleContext context;

        public void setBundleContext(BundleContext context) {
            this.context = context;
        }

        public void testUndone() {
            check(state(context, "it.resident") == Bundle.ACTIVE, "resident not restarted");
            // Any state other than UNINSTALLED counts as reinstalled.
            check(state(context, "it.doomed") != Bundle.UNINSTALLED, "doomed not reinstalled");
            check(state(context, "it.helper") == Bundle.UNINSTALLED, "helper left");
            check(state(context, "it.plain") == Bundle.UNINSTALLED, "plain left");
        }
    }
}
