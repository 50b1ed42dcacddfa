package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.feature.BooleanSysPropFeatureEvaluator;

/**
 * Present when the framework registers its services lazily (the system property is true).
 */
public class LazyServsFeatureEvaluator extends BooleanSysPropFeatureEvaluator {

    public static final String FEATURE_NAME = "lazyservs";

    public LazyServsFeatureEvaluator() {
        super(FEATURE_NAME, "mbs.services.lazy");
    }

}
