/*
 * Makes a feature whose match test searches the JVM's installed security providers for an
 * algorithm of the given name.
 */
package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.feature.Feature;
import com.zalnoren.tee.execution.feature.FeatureEvaluator;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;

/**
 * A value matches when an installed security provider offers the algorithm of that name.
 */
public class SecurityAlgorithmFeatureEvaluator implements FeatureEvaluator {

    public static final String FEATURE_NAME = "security.algorithm";

    /**
     * The target isn't used; the providers come from the JVM-wide Security registry.
     */
    public SecurityAlgorithmFeatureEvaluator(OsgiTarget target) {
    }

    public String getFeatureName() {
        return FEATURE_NAME;
    }

    public Feature evaluate() {
        return new Feature(FEATURE_NAME, "empty") {
            private static final long serialVersionUID = -2296905871416170376L;

            public boolean matchValue(String algorithm) {
                // Providers are fetched on each match, so one installed after evaluate still
                // counts.
                Provider[] providers = Security.getProviders();
                // A null algorithm stops the loop before it starts, so it never matches; names
                // compare ignoring case and surrounding spaces, so "sha-256 " matches a service
                // named "SHA-256".
                for (int i = 0; algorithm != null && i < providers.length; i++)
                    for (Iterator it = providers[i].getServices().iterator(); it.hasNext(); )
                        if (((Provider.Service) it.next()).getAlgorithm().equalsIgnoreCase(algorithm.trim()))
                            return true;
                return false;
            }
        };
    }
}
