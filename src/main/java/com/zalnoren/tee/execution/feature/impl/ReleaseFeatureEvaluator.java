package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.feature.SystemPropertyFeatureEvaluator;

/**
 * The release of the framework, from its system property; "!" negates a match.
 */
public class ReleaseFeatureEvaluator extends SystemPropertyFeatureEvaluator {

    public static final String FEATURE_NAME = "release";

    public ReleaseFeatureEvaluator() {
        super(FEATURE_NAME, new String[] {"mbs.release"}, true);
    }

}
