/*
 * Checks a helper bundle, system properties and a ConfigurationAdmin configuration through the
 * handed-in BundleContext; check, bundle and configuration are also used by ActionTests and
 * AfterConfigTests. A failed check throws AssertionError with a message naming the value found.
 */
package com.zalnoren.tee.it.cases;

import java.util.Collection;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/** Checks what the test case's osgi-config set up. */
public class ConfigTests {
    private BundleContext context;

    public void setBundleContext(BundleContext context) {
        this.context = context;
    }

    /**
     * An AssertionError is thrown, so the runner sees a failure.
     */
    static void check(boolean condition, String message) {
        if (!condition)
            throw new AssertionError(message);
    }

    static Bundle bundle(BundleContext context, String symbolicName) {
        // Linear scan; returns the first bundle with that symbolic name, or null.
        for (Bundle b : context.getBundles())
            if (symbolicName.equals(b.getSymbolicName()))
                return b;
        return null;
    }

    static Configuration configuration(BundleContext context, String pid) throws Exception {
        ConfigurationAdmin cm = (ConfigurationAdmin) context.getService(
                context.getServiceReference(ConfigurationAdmin.class.getName()));
        // The filter selects by service.pid; a null result, meaning no match, becomes null,
        // otherwise the first configuration is returned.
        Configuration[] all = cm.listConfigurations("(service.pid=" + pid + ")");
        return all == null ? null : all[0];
    }

    public void testBundles() {
        Bundle helper = bundle(context, "it.helper");
        check(helper != null && helper.getState() == Bundle.ACTIVE, "helper " + helper);
        // it.other must not be installed at all.
        check(bundle(context, "it.other") == null, "a bundle whose feature mismatches was installed");
    }

    public void testProperties() {
        // it.prop must equal it.expect, whatever value that holds.
        check(System.getProperty("it.expect").equals(System.getProperty("it.prop")), "it.prop " + System.getProperty("it.prop"));
        check("b".equals(System.getProperty("it.bundle.prop")), "it.bundle.prop " + System.getProperty("it.bundle.prop"));
    }

    public void testConfiguration() throws Exception {
        Configuration config = configuration(context, "it.pid");
        check(config != null, "no configuration");
        // The configuration must be bound to it.helper's location.
        check(config.getBundleLocation().equals(bundle(context, "it.helper").getLocation()), "location " + config.getBundleLocation());
        Dictionary props = config.getProperties();
        check("hello".equals(props.get("s")), "s " + props.get("s"));
        check(Integer.valueOf(7).equals(props.get("i")), "i " + props.get("i"));
        check(Character.valueOf('x').equals(props.get("c")), "c " + props.get("c"));
        Object[] arr = (Object[]) props.get("arr");
        // Array elements are checked as Longs in order; the collection below only needs to contain
        // 1.5 and -2.5, in any order.
        check(arr.length == 2 && Long.valueOf(1).equals(arr[0]) && Long.valueOf(2).equals(arr[1]), "arr " + props.get("arr"));
        Collection vec = (Collection) props.get("vec");
        check(vec.size() == 2 && vec.contains(Double.valueOf(1.5)) && vec.contains(Double.valueOf(-2.5)), "vec " + vec);
    }
}
