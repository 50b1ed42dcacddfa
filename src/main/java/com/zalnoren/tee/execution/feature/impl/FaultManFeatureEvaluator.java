package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;

/**
 * The fault manager counts as present only when the system bundle registers it.
 */
public class FaultManFeatureEvaluator extends ServiceFeatureEvaluator {

    public static final String FEATURE_NAME = "faultman";

    public static final String SERVICE_CLASS =
        "com.zalnoren.mbs.services.fault.FaultManager";

    public FaultManFeatureEvaluator(OsgiTarget target) {
        super(FEATURE_NAME, SERVICE_CLASS, true, target);
    }

}
