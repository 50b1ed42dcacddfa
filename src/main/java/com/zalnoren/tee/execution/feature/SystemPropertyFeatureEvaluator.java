package com.zalnoren.tee.execution.feature;

import java.util.Properties;

public class SystemPropertyFeatureEvaluator implements FeatureEvaluator {

    /**
     * Value used when none of the lookup properties is set.
     */
    private static final String DEFAULT_DEFAULT = "unknown";

    private final String        featureName;
    private final String[]      lookupProperties;
    private final String        defaultValue;
    private final boolean       negation;

    public SystemPropertyFeatureEvaluator(String featureName,
            String[] lookupProperties) {
        this(featureName, lookupProperties, DEFAULT_DEFAULT, false);
    }

    public SystemPropertyFeatureEvaluator(String featureName,
            String[] lookupProperties, boolean negation) {
        this(featureName, lookupProperties, DEFAULT_DEFAULT, negation);
    }

    public SystemPropertyFeatureEvaluator(String featureName,
            String[] lookupProperties, String defaultValue) {
        this(featureName, lookupProperties, defaultValue, false);
    }

    /**
     * Creates FeatureEvaluator capable treat leading '!' which revert the logic
     * of matching.
     * 
     * @param featureName
     *            the name of the feature a.k.a property.
     * @param lookupProperties
     *            array of system property names, which can be looked up to find
     *            the feature value(the value of the first found to exist).
     * @param defaultValue
     *            if all sys prop. names searched in order in array fail - the
     *            feature value to return.
     * @param negation
     *            flag that define the character '!' special matching syntax.
     */
    public SystemPropertyFeatureEvaluator(String featureName,
            String[] lookupProperties, String defaultValue, boolean negation) {
        // Arguments are stored unchecked; a null lookup array fails only when evaluate runs.
        this.featureName = featureName;
        this.lookupProperties = lookupProperties;
        this.defaultValue = defaultValue;
        this.negation = negation;
    }

    /**
     * {@inheritDoc}
     */
    public String getFeatureName() {
        return featureName;
    }

    /**
     * Uses the value of the first lookup property that is set, or the default
     * value if none is; with negation the feature supports '!' matching.
     */
    public Feature evaluate() {
        Properties sysProps = System.getProperties();
        String value = null;
        // Properties are tried in array order, and the first one set wins even if its value is
        // empty. An empty value, or an empty default, makes Feature throw
        // IllegalArgumentException.
        for (int i = 0; i < lookupProperties.length; i++) {
            value = sysProps.getProperty(lookupProperties[i]);
            if (value != null) {
                break;
            }
        }
        // System properties are read on every call, so later changes are seen. Negation selects
        // FeatureWithNegation, whose matchValue honours a leading '!'.
        return this.negation ?
                new FeatureWithNegation(
                        featureName, value != null ? value : defaultValue) :
                new Feature(featureName, value != null ? value : defaultValue);
    }
}
