package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;

/**
 * The Configuration Admin service counts as present when any bundle registers it.
 */
public class ConfigAdminFeatureEvaluator extends ServiceFeatureEvaluator {

    public static final String FEATURE_NAME = "configadmin";

    public static final String SERVICE_CLASS =
        "org.osgi.service.cm.ConfigurationAdmin";

    public ConfigAdminFeatureEvaluator(OsgiTarget target) {
        super(FEATURE_NAME, SERVICE_CLASS, false, target);
    }

}
