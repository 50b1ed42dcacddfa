package com.zalnoren.tee.execution.impl;

import com.zalnoren.tee.logging.LogManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A helper class which forces packages refresh.
 * This class observes the OSGi FrameworkEvents and notifies the current thread when
 * a packages refresh action is concluded.
 * 
 */
public final class PackageRefresher implements FrameworkListener {
  
  /**
   * Upper bound, in milliseconds, on how long a single refresh call waits.
   */
  private static final int REFRESH_TIMEOUT = 10000;
  
  private static final String TEE_EXECUTION_OSGI_REFRESHPACKAGES = "tee.execution.osgi.refreshpackages";

  /**
   * There is a single process-wide instance. Callers must call initInstance before
   * refreshPackages, and ruinInstance makes later calls throw.
   */
  private static PackageRefresher instance;

  private BundleContext bundleContext;
  
  private ServiceTracker packageAdminTracker;
  
  private boolean refreshing;
  
  private final Object lock = new Object();
  
  private PackageRefresher(BundleContext bundleContext) {
    this.bundleContext = bundleContext;
    this.packageAdminTracker = new ServiceTracker(
        bundleContext, PackageAdmin.class.getName(), null);
    this.packageAdminTracker.open();
    bundleContext.addFrameworkListener(this);
  }
  
  /**
   * Returns the single instance of this class.
   * 
   * @return the single instance of this class.
   */
  private static PackageRefresher getInstance() {
    PackageRefresher result = instance;
    if (result == null) {
      throw new RuntimeException("Package Refresher has been disposed!"); //$NON-NLS-1$
    }
    return result;
  }

  /**
   * Creates a single instance of this class.
   *  
   * @param bundleContext a BundleContext.
   */
  public static void initInstance(BundleContext bundleContext) {
    if (instance == null) {
      instance = new PackageRefresher(bundleContext);
    }
  }

  /**
   * Disposes the single instance of this class.
   */
  public static void ruinInstance() {
    if (instance != null) {
      // close sets the tracker to null, so a refresh already past getInstance returns early
      // instead of using a closed tracker.
      instance.close();
    }
    instance = null;
  }
  
  /**
   * See {@link FrameworkListener#frameworkEvent(FrameworkEvent)}.  
   * 
   * @param frameworkEvent a FrameworkEvent.
   */
  public void frameworkEvent(FrameworkEvent frameworkEvent) {
    // Any PACKAGES_REFRESHED event ends the wait, including one caused by a refresh this class did
    // not start.
    if (frameworkEvent.getType() == FrameworkEvent.PACKAGES_REFRESHED) {
      synchronized (lock) {
        refreshing = false;
        lock.notifyAll();
      }
    }
  }

  /**
   * Forces OSGi packages refresh, if the tee.execution.osgi.refreshpackages system property is set to true or force flag is true.
   * This method will block until the packages refresh is concluded.   
   * 
   * @param force <code>true</code> to force packages refresh
   */
  public static void refreshPackages(boolean force) {
    getInstance().refreshPackages0(force);
  }
  
  private void refreshPackages0(boolean force) {
    // Boolean.getBoolean reads a JVM system property. It is not the framework property.
    if (force || Boolean.getBoolean(TEE_EXECUTION_OSGI_REFRESHPACKAGES)) {
      synchronized (lock) {
        if (packageAdminTracker == null) {
          return;
        }
        PackageAdmin packageAdmin = (PackageAdmin) packageAdminTracker.getService();
        if (packageAdmin == null) {
          if (LogManager.isDebugEnabled()) {
            LogManager.debug("PackageAdmin servcie not available!");  //$NON-NLS-1$
          }
        } else {
          // refreshing is set while the lock is held. The event thread cannot clear it before wait
          // releases the lock, so the completion signal cannot be lost.
          refreshing = true;
          // The refresh runs asynchronously and reports completion through the PACKAGES_REFRESHED
          // framework event.
          packageAdmin.refreshPackages(null);
          try {
            long startTime = System.currentTimeMillis();
            long elapsedTime = 0L;
            // The loop survives spurious wakeups while keeping the total wait at 10000 ms. For
            // example, after a wakeup at 3000 ms it waits only the remaining 7000 ms. On timeout
            // or interrupt the method returns with no error; an interrupt is kept on the thread.
            while (refreshing && (elapsedTime < REFRESH_TIMEOUT)) {
              lock.wait(REFRESH_TIMEOUT - elapsedTime);
              elapsedTime = System.currentTimeMillis() - startTime;
            }
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
      }
    }
  }
  
  private void close() {
    synchronized (lock) {
      // The listener is removed under the lock, so no event handler can be mid-update when the
      // fields are cleared.
      bundleContext.removeFrameworkListener(this);
      packageAdminTracker.close();
      packageAdminTracker = null;
      bundleContext = null;
    }
  }

}
