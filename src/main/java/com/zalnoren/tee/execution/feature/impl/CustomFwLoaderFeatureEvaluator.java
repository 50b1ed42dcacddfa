package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.feature.BooleanSysPropFeatureEvaluator;

/**
 * Present when the framework runs with a custom class loader (the system property is true).
 */
public class CustomFwLoaderFeatureEvaluator extends BooleanSysPropFeatureEvaluator {

    public static final String FEATURE_NAME = "customfwloader";

    public CustomFwLoaderFeatureEvaluator() {
        super(FEATURE_NAME, "mbs.fw.customloader");
    }

}
