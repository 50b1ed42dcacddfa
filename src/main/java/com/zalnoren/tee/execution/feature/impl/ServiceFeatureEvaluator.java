/*
 * Reports a boolean feature as present when the framework has a service registered under a given
 * class name. It can also require that the registering bundle be the system bundle. The bundle
 * context is queried when isFeaturePresent runs, not in the constructor.
 */
package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.feature.BooleanFeatureEvaluator;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class ServiceFeatureEvaluator extends BooleanFeatureEvaluator {
	private final String serviceClass;

	private final boolean hasToBeSystem;

	private final OsgiTarget target;

	public ServiceFeatureEvaluator(String featureName, String serviceClass, boolean hasToBeSystem, OsgiTarget target) {
		super(featureName);
		this.target = target;
		this.serviceClass = serviceClass;
		this.hasToBeSystem = hasToBeSystem;
	}

	protected boolean isFeaturePresent() {
		ServiceReference ref = target.getBundleContext().getServiceReference(serviceClass);
		// A missing reference maps to -1, so both tests below fail. For a service registered by
		// bundle 7, hasToBeSystem=false yields true and hasToBeSystem=true yields false.
		long id = (ref != null ? ref.getBundle().getBundleId() : -1);
		// Any non-negative id means a real registration exists.
		return hasToBeSystem ? (id == Constants.SYSTEM_BUNDLE_ID) : (id >= 0);
	}
}
