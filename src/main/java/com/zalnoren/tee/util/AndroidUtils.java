/*
 * Decides once, when the class is initialised, whether the running platform is Android and what
 * thread stack size to use there, and stores both in public constants. The decision compares a
 * fixed set of expected values against the system properties. The stack size comes from a
 * property, with a numeric default.
 */
package com.zalnoren.tee.util;

import com.zalnoren.util.common.PropertyUtils;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Provides a way to detect if the current platform is Android.
 * 
 */
public final class AndroidUtils {
        /**
         * Property names mapped to the value each one has on Android; a match on any single key is
         * enough.
         */
        private static final Properties ANDROID_DISCOVERY_PROPS = new Properties();
        private static final String VENDOR = "The Android Project";
        private static final String URL = "http://www.android.com/";
        public static final long ANDROID_STACK_SIZE_DEFAULT = 131584L;
        public static final long ANDROID_STACK_SIZE;
        public static final boolean IS_ANDROID;

        static {
                ANDROID_DISCOVERY_PROPS.put("java.runtime.name", "Android Runtime");
                ANDROID_DISCOVERY_PROPS.put("java.specification.vendor", VENDOR);
                ANDROID_DISCOVERY_PROPS.put("java.vendor", VENDOR);
                ANDROID_DISCOVERY_PROPS.put("java.vendor.url", URL);
                ANDROID_DISCOVERY_PROPS.put("java.vm.vendor", VENDOR);
                ANDROID_DISCOVERY_PROPS.put("java.vm.vendor.url", URL);
                ANDROID_DISCOVERY_PROPS.put("java.vm.specification.vendor", VENDOR);
                
                boolean isAndroid = false;
                Properties sysProps = PropertyUtils.getProperties(null);
                Enumeration keys = ANDROID_DISCOVERY_PROPS.keys();
                while (keys.hasMoreElements()) {
                        String key = keys.nextElement().toString();
                        // The expected value is the receiver and is never null, so a property
                        // absent from sysProps just fails the match.
                        if (ANDROID_DISCOVERY_PROPS.getProperty(key).equals(
                                        sysProps.getProperty(key))) {
                                isAndroid = true;
                                break;
                        }
                }
                
                IS_ANDROID = isAndroid;
                // For the stack size, "262144" gives 262144, while "-1" or "abc" leaves the
                // default 131584, since negative numbers are skipped and parse errors are ignored.
                long tempAndroidStackSize = AndroidUtils.ANDROID_STACK_SIZE_DEFAULT;
                String stackSizeProperty = sysProps.getProperty("mbs.android.threads.stacksize");
                if (stackSizeProperty != null) {
                        try {
                                long parsedStackSize = Long.parseLong(stackSizeProperty);
                                if (parsedStackSize >= 0) {
                                        tempAndroidStackSize = parsedStackSize;
                                }
                        } catch (Exception ignore) {}
                }
                ANDROID_STACK_SIZE = tempAndroidStackSize;
                // The chosen size is printed to standard output only on Android.
                if (IS_ANDROID) {
                        System.out.println("*** ANDROID_STACK_SIZE: " + ANDROID_STACK_SIZE);
                }
        }

        private AndroidUtils() {
                // no instances
        }

}
