package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;

/**
 * The flash manager counts as present only when the system bundle registers it.
 */
public class FlashManFeatureEvaluator extends ServiceFeatureEvaluator {

    public static final String FEATURE_NAME = "flashman";

    public static final String SERVICE_CLASS =
        "com.zalnoren.mbs.services.flash.FlashManager";

    public FlashManFeatureEvaluator(OsgiTarget target) {
        super(FEATURE_NAME, SERVICE_CLASS, true, target);
    }

}
