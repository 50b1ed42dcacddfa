package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;

/**
 * The certificate manager counts as present only when the system bundle registers it.
 */
public class CertManFeatureEvaluator extends ServiceFeatureEvaluator {

    public static final String FEATURE_NAME = "certman";

    public static final String SERVICE_CLASS =
        "com.zalnoren.mbs.services.cert.CertificateManager";

    public CertManFeatureEvaluator(OsgiTarget target) {
        super(FEATURE_NAME, SERVICE_CLASS, true, target);
    }

}
