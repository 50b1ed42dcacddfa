/*
 * Stand-in for the maker's Framework Access service interface, which can't be had: the members
 * that TEE calls. Nothing registers it in Felix, so TEE logs to the console and installs bundles
 * through its bundle context.
 */
package com.zalnoren.mbs.framework.access;

import com.zalnoren.util.log.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public interface FrameworkAccess {

    Logger getFrameworkLogger();

    Bundle installBundleFromFile(String file, boolean start) throws BundleException;
}
