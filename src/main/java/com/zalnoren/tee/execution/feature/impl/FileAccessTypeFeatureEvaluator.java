package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.feature.Feature;
import com.zalnoren.tee.execution.feature.FeatureEvaluator;
import com.zalnoren.tee.execution.feature.FeatureWithNegation;

/**
 * How bundles reach files: "file" where the framework gives them a data area, else "none"; "!" negates a match.
 */
public class FileAccessTypeFeatureEvaluator implements FeatureEvaluator {

    public static final String FEATURE_NAME = "fileaccess";

    private final OsgiTarget target;

    public FileAccessTypeFeatureEvaluator(OsgiTarget target) {
        this.target = target;
    }

    public String getFeatureName() {
        return FEATURE_NAME;
    }

    public Feature evaluate() {
        return new FeatureWithNegation(FEATURE_NAME, target.getBundleContext().getDataFile("") != null ? "file" : "none");
    }
}
