package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.feature.BooleanSysPropFeatureEvaluator;

/**
 * Present when the framework takes its time from native code (the system property is true).
 */
public class NativeTimeFeatureEvaluator extends BooleanSysPropFeatureEvaluator {

    public static final String FEATURE_NAME = "nativetime";

    public NativeTimeFeatureEvaluator() {
        super(FEATURE_NAME, "mbs.time.native");
    }

}
