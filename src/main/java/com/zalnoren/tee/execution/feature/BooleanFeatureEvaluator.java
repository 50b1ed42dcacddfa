package com.zalnoren.tee.execution.feature;

public abstract class BooleanFeatureEvaluator implements FeatureEvaluator {

    /**
     * Extra values a present or absent feature also matches, so "yes" or "on" match a true
     * feature. Feature.matchValue compares case-sensitively.
     */
    private static final String[] TRUE_ALIASES  = { Boolean.TRUE.toString(),
                                                        "yes", "on" };
    private static final String[] FALSE_ALIASES = { Boolean.FALSE.toString(),
                                                        "no", "off" };

    private final String          featureName;

    /**
     * @param featureName
     *            the name of the feature to match with values true or false
     *            according to the outcome of the
     *            {@link #isFeaturePresent()}.
     */
    protected BooleanFeatureEvaluator(String featureName) {
        this.featureName = featureName;
    }

    /**
     * {@inheritDoc}.
     */
    public final String getFeatureName() {
        return featureName;
    }

    /**
     * {@inheritDoc}.
     */
    public final Feature evaluate() {
        // Evaluated anew on every call. For false the values become {"false", "false", "no",
        // "off"}, because the alias list repeats the primary value.
        boolean bool = isFeaturePresent();
        String boolStr = String.valueOf(bool);
        return new Feature(featureName, boolStr, bool ? TRUE_ALIASES : FALSE_ALIASES);
    }

    /**
     * Returns the outcome.
     * 
     * @return the outcome.
     */
    protected abstract boolean isFeaturePresent();
}
