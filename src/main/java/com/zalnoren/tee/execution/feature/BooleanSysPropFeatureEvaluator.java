package com.zalnoren.tee.execution.feature;

/**
 * The feature is present when the system property's boolean reading equals isPositive.
 */
public class BooleanSysPropFeatureEvaluator extends BooleanFeatureEvaluator {

    private final String  sysPropName;
    private final boolean isPositive;

    /**
     * Constructs an evaluator that reads the boolean system property with the
     * given name and reports the feature as present when that value equals
     * isPositive.
     * 
     * @param name
     *            the name to be used as name of the feature.
     * @param sysPropName
     *            the name of the system property to be looked up. The property
     *            counts as true if its value is "true" (ignoring case).
     * @param isPositive
     *            the property value for which the feature is reported as
     *            present.
     */
    protected BooleanSysPropFeatureEvaluator(String name, String sysPropName,
            boolean isPositive) {
        super(name);
        this.sysPropName = sysPropName;
        this.isPositive = isPositive;
    }

    /**
     * Creates positive feature evaluator. The method is equivalent to
     * {@link #BooleanSysPropFeatureEvaluator(String, String, boolean)} with
     * isPositive true passed as the third argument.
     * 
     * @param name
     *            "
     * @param sysPropName
     *            "
     */
    protected BooleanSysPropFeatureEvaluator(String name, String sysPropName) {
        this(name, sysPropName, true);
    }

    /**
     * Checks the system properties available.
     */
    protected boolean isFeaturePresent() {
        // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
        // case. Unset or other text counts as false, so with isPositive false an unset property
        // means present.
        return Boolean.getBoolean(sysPropName) == isPositive;
    }
}
