package com.zalnoren.tee.util.osgi;

import com.zalnoren.mbs.framework.access.FrameworkAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Provides a convenient access to the Framework Access service - installBundle
 * functionality.
 * 
 * It uses Framework Access service if accessible and bundle context otherwise
 * (if service unavailable).
 * 
 * It uses bundle context if Framework work in Service Connector mode.
 */
public final class FrameworkAccessProxy {

  private static final String ERR_EXISTING_BUNDLE = "There is existing bundle with the same symbolic name and bundle version: ";

  private static final String RE_FWAP_MISSING = "The singletone FRAMEWORK_ACCESS_PROXY have not been set up!";

  private static FrameworkAccessProxy FRAMEWORK_ACCESS_PROXY;

  /**
   * Sets up a singleton and on this bundle context.
   * 
   * @param bundleContext
   */
  public static void setUp(BundleContext bundleContext) {
    // Closes the tracker of any earlier singleton first, so calling setUp again does not leave a
    // ServiceTracker open.
    tearDown();
    FRAMEWORK_ACCESS_PROXY = new FrameworkAccessProxy(bundleContext);
  }

  /**
   * Tears down the singleton.
   * 
   */
  public static void tearDown() {
    if (FRAMEWORK_ACCESS_PROXY != null)
      FRAMEWORK_ACCESS_PROXY.destroy();
    FRAMEWORK_ACCESS_PROXY = null;
  }

  /**
   * Installs bundle taking Framework Access service into account - used in
   * singleton context.
   * 
   * @param url
   * @return the installed bundle
   * @throws BundleException
   */
  public static Bundle installBundle(URL url) throws BundleException {
    if (FRAMEWORK_ACCESS_PROXY != null)
      return FRAMEWORK_ACCESS_PROXY.installBundle0(url);

    // This is an unchecked exception. setUp must run before any singleton install.
    throw new RuntimeException(RE_FWAP_MISSING);
  }

  /**
   * Installs bundle taking Framework Access service into account - used in
   * singleton context.
   * 
   * @param file
   * @return the installed bundle
   * @throws BundleException
   */
  public static Bundle installBundle(String file) throws BundleException {
    if (FRAMEWORK_ACCESS_PROXY != null)
      return FRAMEWORK_ACCESS_PROXY.installBundle0(file);

    throw new RuntimeException(RE_FWAP_MISSING);
  }

  /**
   * Installs bundle taking Framework Access service into account - used in a
   * static manner. No singleton FrameworkAccessProxy is demanded.
   * 
   * @param context
   * @param url
   * @return the installed bundle
   * @throws BundleException
   */
  public static Bundle installBundle(BundleContext context, URL url) throws BundleException {
    // A short-lived proxy with its own tracker. The finally block closes that tracker whether the
    // install succeeds or throws.
    FrameworkAccessProxy fwaProxy = new FrameworkAccessProxy(context);
    try {
      return fwaProxy.installBundle0(url);
    } finally {
      // after installing
      fwaProxy.destroy();
    }
  }

  // Framework Access service of the singleton, or null if not set up
  public static FrameworkAccess getFwAccess() {
    // The field is read once, so the null check and the call use the same instance.
    FrameworkAccessProxy instance = FRAMEWORK_ACCESS_PROXY;
    return (instance != null)
        ? instance.getFwaServ()
        : null;
  }



  private BundleContext bundleContext;

  private ServiceTracker fwaServTracker;

  private boolean fwOnConnector = false;

  private FrameworkAccessProxy(BundleContext bCtx) {
    { // Does Framework run on Service Connector
      bundleContext = bCtx;
      // A connector service registered by the system bundle means the framework runs in
      // Service Connector mode. In that mode the bundle context is used even when Framework Access
      // is present.
      ServiceReference sr = bCtx.getServiceReference("org.osgi.service.io.ConnectorService");
      if (sr != null) {
        fwOnConnector = sr.getBundle().getBundleId() == Constants.SYSTEM_BUNDLE_ID;
        bCtx.ungetService(sr);
      }
    }
    // The tracker stays open until destroy. getService yields the current Framework Access service
    // or null.
    fwaServTracker = new ServiceTracker(bCtx, FrameworkAccess.class.getName(), null);
    fwaServTracker.open();
  }

  /**
   * After this, both sources are null, so any install on this instance ends in the "No
   * FrameworkAccess Service" BundleException.
   */
  private void destroy() {
    if (fwaServTracker != null)
      fwaServTracker.close();
    fwaServTracker = null;
    bundleContext = null;
  }

  private FrameworkAccess getFwaServ() {
    return (fwaServTracker == null)
        ? null
        : (FrameworkAccess) fwaServTracker.getService();
  }

  /**
   * Uses Framework Access to install bundle if available and bundle context
   * otherwise.
   * 
   * @param url
   * @return installed bundle
   * @throws BundleException
   */
  private Bundle installBundle0(URL url) throws BundleException {
    // The installer is chosen by the same test as in installBundle0(FrameworkAccess, String), so
    // the string form matches its receiver. Example: for file:/opt/b.jar, getFile gives
    // "/opt/b.jar" and toExternalForm gives "file:/opt/b.jar".
    FrameworkAccess fwa = getFwaServ();
    // Framework Access gets the file part of the URL, the bundle context gets
    // the URL's external form
    return installBundle0(fwa, (fwa != null && !fwOnConnector)
        ? url.getFile()
        : url.toExternalForm());
  }

  /**
   * Uses Framework Access to install bundle if available, bundle context
   * otherwise.
   * 
   * @param file
   * @return installed bundle
   * @throws BundleException
   */
  private Bundle installBundle0(String file) throws BundleException {
    FrameworkAccess fwa = getFwaServ();
    return installBundle0(fwa, file);
  }

  private Bundle installBundle0(FrameworkAccess fwa, String file) throws BundleException {
    try {
      if (fwa != null && !fwOnConnector)
        return fwa.installBundleFromFile(file, true);
      if (bundleContext != null) {
        // A plain file path, which the framework can't open as a URL, is installed from the file
        // and keeps the path as its location.
        File bundleFile = new File(file);
        if (bundleFile.isFile()) {
          try {
            return bundleContext.installBundle(file, new FileInputStream(bundleFile));
          } catch (FileNotFoundException e) {
            throw new BundleException(e.getMessage(), e);
          }
        }
        return bundleContext.installBundle(file);
      }
    } catch (BundleException be) {
      String exMessage = be.getMessage();
      // A duplicate install is expected to report "<prefix><symbolic name> : <version>". If a
      // matching bundle is already installed, it is returned instead of failing.
      if (exMessage != null && exMessage.startsWith(ERR_EXISTING_BUNDLE)) {
        // extract bundle symbolic name and version from exception message
        exMessage = exMessage.substring(ERR_EXISTING_BUNDLE.length());
        int sepIdx = exMessage.indexOf(" : ");
        if (sepIdx != -1) {
          String symbName = exMessage.substring(0, sepIdx);
          // The offset +3 skips the " : " separator. Example: "org.example.b : 1.0.0" gives the
          // name "org.example.b" and the version 1.0.0. A malformed version throws
          // IllegalArgumentException instead of the BundleException.
          Version version = new Version(exMessage.substring(sepIdx + 3));
          // check if you have such bundle installed already, if "yes" - return it
          Bundle[] bundles = bundleContext.getBundles();
          for (int i = 0; i < bundles.length; i++) {
            Bundle bundle = bundles[i];
            if (symbName.equals(bundle.getSymbolicName()) && version.equals(bundle.getVersion()))
              return bundle;
          }
        }
      }
      // Any other message, or no matching installed bundle, rethrows the original exception.
      throw be;
    }
    throw new BundleException("No FrameworkAccess Service! No BundleContext! Unable to install bundle \"" + file
        + "\"!");
  }
}
