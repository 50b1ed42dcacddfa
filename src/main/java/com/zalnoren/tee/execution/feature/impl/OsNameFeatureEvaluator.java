/*
 * Turns the operating system name that the framework reports into a feature that test cases can
 * require or exclude.
 */
package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.feature.Feature;
import com.zalnoren.tee.execution.feature.FeatureEvaluator;
import com.zalnoren.tee.execution.feature.FeatureWithNegation;
import org.osgi.framework.Constants;

/**
 * The operating system of the target, as the framework names it; "!" negates a match.
 */
public class OsNameFeatureEvaluator implements FeatureEvaluator {

    public static final String FEATURE_NAME = Feature.OS_NAME;

    private final OsgiTarget target;

    public OsNameFeatureEvaluator(OsgiTarget target) {
        this.target = target;
    }

    public String getFeatureName() {
        return FEATURE_NAME;
    }

    public Feature evaluate() {
        // The property is read from the target's bundle context on each call, not once in the
        // constructor; whatever it holds, null included, goes unchanged into the
        // FeatureWithNegation.
        return new FeatureWithNegation(FEATURE_NAME, target.getBundleContext().getProperty(Constants.FRAMEWORK_OS_NAME));
    }
}
