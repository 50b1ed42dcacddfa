package com.zalnoren.tee.execution.feature;

public class ConstantFeatureEvaluator implements FeatureEvaluator {

    private final Feature feature;

    /**
     * Builds the Feature once, so Feature's argument checks fail here in the constructor. evaluate
     * returns this same instance each time.
     */
    public ConstantFeatureEvaluator(String featureName, String featureValue,
            String[] valueAliases) {
        feature = new Feature(featureName, featureValue, valueAliases);
    }

    /**
     * Returns feature name as passed in constructor to this
     * <code>FeatureEvaluator</code>.
     * 
     * @return the feature name.
     */
    public String getFeatureName() {
        return feature.getName();
    }

    /**
     * Returns the constant feature as passed in constructor.
     * 
     * @return the feature evaluation.
     */
    public Feature evaluate() {
        return feature;
    }
}
