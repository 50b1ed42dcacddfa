/*
 * Reports the transactionman feature as present only when a service of the given transaction
 * manager class is registered by the system bundle, through hasToBeSystem=true.
 */
package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;

public class TransactionManFeatureEvaluator extends ServiceFeatureEvaluator {

    public static final String FEATURE_NAME = "transactionman";
    
    public static final String SERVICE_CLASS =
        "com.zalnoren.mbs.services.transaction.TransactionManager";

    public TransactionManFeatureEvaluator(OsgiTarget target) {
        super(FEATURE_NAME, SERVICE_CLASS, true, target);
    }

}
