/*
 * Makes a feature whose match test tries to load the requested class through the system bundle, so
 * a requirement names a class that must be visible there.
 */
package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.feature.Feature;
import com.zalnoren.tee.execution.feature.FeatureEvaluator;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * A value matches when the class of that name loads through the system bundle.
 */
public class ReqClassFeatureEvaluator implements FeatureEvaluator {

    public static final String FEATURE_NAME = "req.class";

    private final Bundle systemBundle;

    public ReqClassFeatureEvaluator(OsgiTarget target) {
        // The system bundle is looked up once, at construction, and kept for every later match.
        systemBundle = target.getBundleContext().getBundle(Constants.SYSTEM_BUNDLE_ID);
    }

    public String getFeatureName() {
        return FEATURE_NAME;
    }

    public Feature evaluate() {
        // The value "empty" is only the feature's own value; matching ignores it and checks the
        // class name it is given.
        return new Feature(FEATURE_NAME, "empty") {
            private static final long serialVersionUID = 1830246517302839815L;

            public boolean matchValue(String className) {
                try {
                    // Surrounding spaces are trimmed first, so " java.util.List " is looked up as
                    // "java.util.List"; a null name never matches.
                    return className != null && systemBundle.loadClass(className.trim()) != null;
                } catch (ClassNotFoundException e) {
                    // A class the system bundle can't load counts as a failed match, not an error.
                    return false;
                }
            }
        };
    }
}
