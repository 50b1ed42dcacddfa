/*
 * Stand-in for the maker's property utility library, which can't be had: reads framework
 * properties through a bundle context, or JVM system properties without one.
 */
package com.zalnoren.util.common;

import java.util.Properties;

import org.osgi.framework.BundleContext;

public final class PropertyUtils {

    private PropertyUtils() {
    }

    public static String getProperty(BundleContext bc, String name) {
        return bc != null ? bc.getProperty(name) : System.getProperty(name);
    }

    public static String getProperty(BundleContext bc, String name, String def) {
        String value = getProperty(bc, name);
        return value != null ? value : def;
    }

    public static boolean getBoolean(BundleContext bc, String name) {
        return Boolean.valueOf(getProperty(bc, name)).booleanValue();
    }

    public static long getLong(BundleContext bc, String name, long def) {
        try {
            return Long.parseLong(getProperty(bc, name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Returns the JVM's live system properties, so that a change to them is seen by every reader.
     */
    public static Properties getProperties(BundleContext bc) {
        return System.getProperties();
    }
}
