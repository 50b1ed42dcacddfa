package com.zalnoren.tee.execution.feature;

/**
 * In the implementations here, getFeatureName equals the name of the Feature that evaluate
 * returns.
 */
public interface FeatureEvaluator {

    /**
     * Returns feature name.
     * 
     * @return the feature name.
     */
    String getFeatureName();

    /**
     * Performs the evaluation.
     * 
     * @return the feature.
     */
    Feature evaluate();
}
