package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.feature.Feature;
import com.zalnoren.tee.execution.feature.FeatureEvaluator;
import com.zalnoren.tee.execution.feature.FeatureWithNegation;

/**
 * Who loads the framework's classes: the JVM's boot loader ("system") or another loader ("framework"); "!" negates a match.
 */
public class LoaderTypeFeatureEvaluator implements FeatureEvaluator {

    public static final String FEATURE_NAME = "loader";

    private final OsgiTarget target;

    public LoaderTypeFeatureEvaluator(OsgiTarget target) {
        this.target = target;
    }

    public String getFeatureName() {
        return FEATURE_NAME;
    }

    public Feature evaluate() {
        return new FeatureWithNegation(FEATURE_NAME, target.getBundleContext().getBundle().getClass().getClassLoader() == null ? "system" : "framework");
    }
}
