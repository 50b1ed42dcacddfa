package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.feature.BooleanFeatureEvaluator;

import org.osgi.framework.Constants;

/**
 * Present when the framework runs with security: a security manager is installed, or the
 * framework's security property is set.
 */
public class SecurityFeatureEvaluator extends BooleanFeatureEvaluator {

    public static final String FEATURE_NAME = "security";

    private final OsgiTarget target;

    public SecurityFeatureEvaluator(OsgiTarget target) {
        super(FEATURE_NAME);
        this.target = target;
    }

    protected boolean isFeaturePresent() {
        String security = target.getBundleContext().getProperty(Constants.FRAMEWORK_SECURITY);
        return System.getSecurityManager() != null || (security != null && security.length() > 0);
    }
}
