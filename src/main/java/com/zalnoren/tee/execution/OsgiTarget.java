package com.zalnoren.tee.execution;

import com.zalnoren.tee.execution.feature.FeatureMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The <code>OsgiTarget</code> interface represents a physical or a virtual 
 * OSGi Service Platform Implementation that hosts a testing framework.
 * 
 */
public interface OsgiTarget {
	
	/**
	 * Returns the feature map containing all <i>Feature Profiles</i> indexed
	 * by their owner testing framework identifiers.
	 *  
	 * @return the feature map containing all <i>Feature Profiles</i> indexed
	 * 			by their owner testing framework identifiers.
	 */
	public FeatureMap getFeatureMap();
	
	/**
	 * Returns the {@link BundleContext bundle context} of the host bundle.
	 * 
	 * @return the bundle context of the host bundle.
	 */
	public BundleContext getBundleContext();
	
	/**
	 * Retrieves a bundle with the specified key. The key is either the 
	 * bundle id or the bundle location.
	 * 
	 * @param key the bundle id or location.
	 * @return the matching bundle.
	 */
	public Bundle findBundle(Object key);
	
	/**
	 * UninstallBundleCommand checks this before execute, undo and redo, so no bundle operation is
	 * attempted while the host bundle is not active.
	 */
	public boolean isHostBundleActive();
	
}
