package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.feature.SystemPropertyFeatureEvaluator;

/**
 * The configuration (profile) of a J9 virtual machine, "none" on other machines; "!" negates a
 * match.
 */
public class J9ProfileFeatureEvaluator extends SystemPropertyFeatureEvaluator {

    public static final String FEATURE_NAME = "j9profile";

    public J9ProfileFeatureEvaluator(OsgiTarget target) {
        super(FEATURE_NAME, new String[] {"com.ibm.oti.configuration"}, "none", true);
    }

}
