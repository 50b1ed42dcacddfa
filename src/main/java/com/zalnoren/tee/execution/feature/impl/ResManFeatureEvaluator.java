package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;

/**
 * The resource manager counts as present only when the system bundle registers it.
 */
public class ResManFeatureEvaluator extends ServiceFeatureEvaluator {

    public static final String FEATURE_NAME = "resman";

    public static final String SERVICE_CLASS =
        "com.zalnoren.mbs.services.resource.ResourceManager";

    public ResManFeatureEvaluator(OsgiTarget target) {
        super(FEATURE_NAME, SERVICE_CLASS, true, target);
    }

}
