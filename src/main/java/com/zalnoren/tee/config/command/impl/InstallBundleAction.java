package com.zalnoren.tee.config.command.impl;

import com.zalnoren.tee.util.osgi.FrameworkAccessProxy;
import com.zalnoren.util.common.PropertyUtils;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Shared stateless install action. Only the location/stream variant is supported.
 */
final class InstallBundleAction 
	extends BundleAction
{
	static final BundleAction INSTALL = new InstallBundleAction();
	
	private InstallBundleAction() {}
	
	// override
	protected Bundle basicPerform(BundleContext bc, Bundle bundle) throws BundleException {
		throw new RuntimeException("Operation not supported"); //MSG
	}

	// override
	protected Bundle basicPerform(BundleContext bc, String location, InputStream input) throws BundleException {
		// With a stream, location only names the bundle.
		if (input != null)
			return bc.installBundle(location, input);
		
		// Without the base property, the location is used as given.
		String base = PropertyUtils.getProperty(bc, BUNDLES_BASE_PROPERTY, null);
		if (base == null)
			return FrameworkAccessProxy.installBundle(location);

		BundleException bundleException = null;
		// Remote location
		try {
			return FrameworkAccessProxy.installBundle(base + location);
		} catch (BundleException be) {
			// Save only real exception; not IO exception
			if (!(be.getNestedException() instanceof IOException))
				bundleException = be;
			// Local location
			try {
				return FrameworkAccessProxy.installBundle(location);
			} catch (BundleException be2) {
				// Save only real exception; not IO exception
				if (!(be2.getNestedException() instanceof IOException))
					bundleException = be2;
				// Base as a local file URL
				try {
					return FrameworkAccessProxy.installBundle("file:///" + base + location);
				} catch (BundleException be3) {
					// Save only real exception; not IO exception
					if (!(be3.getNestedException() instanceof IOException))
						bundleException = be3;
					// Throw the last saved exception, or a generic one if none was saved
					if (bundleException == null)
						bundleException = new BundleException("Failed to resolve the location \"" + location + '"' + " as both a remote and a locally based resource.");
					else
						bundleException = new BundleException('\"' + bundleException.getMessage() + "\" for location \"" + location + "\".");
					// Throw
					throw bundleException;
				}
			}
		}
	}
}
