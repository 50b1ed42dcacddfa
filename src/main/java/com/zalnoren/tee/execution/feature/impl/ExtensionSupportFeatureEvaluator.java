package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.feature.BooleanSysPropFeatureEvaluator;

/**
 * Present when the framework supports extension bundles (the system property is true).
 */
public class ExtensionSupportFeatureEvaluator extends BooleanSysPropFeatureEvaluator {

    public static final String FEATURE_NAME = "extension";

    public ExtensionSupportFeatureEvaluator() {
        super(FEATURE_NAME, "mbs.extension.support");
    }

}
