/*
 * Collects the object class names of registered services into a static list and exposes them as
 * the service.reg feature. The constructor opens a tracker over every service, and its customizer
 * callback records each name. It then pauses briefly, and registers and unregisters a marker
 * service under this class's own name. When the callback sees the marker, it closes the tracker,
 * which ends collection. The list is shared by all instances, so names gathered by every evaluator
 * accumulate in it.
 */
package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.feature.Feature;
import com.zalnoren.tee.execution.feature.FeatureEvaluator;

import java.util.List;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ServiceRegFeatureEvaluator implements FeatureEvaluator, ServiceTrackerCustomizer {
  
  private static final String MARKER_SERVICE_NAME = ServiceRegFeatureEvaluator.class.getName();
  
  private static final String NAME = "service.reg";
  
  private ServiceTracker allServsTracker;

  private static final List SERV_NAMES = new Vector();

  public ServiceRegFeatureEvaluator(OsgiTarget target) {
    BundleContext bc = target.getBundleContext();
    String filterStr = "(objectClass=*)";
    try {
      allServsTracker = new ServiceTracker(bc, bc.createFilter(filterStr), this);
      allServsTracker.open();
      
      try {
        // An interruption only cuts the pause short and is swallowed.
        Thread.yield();
        Thread.sleep(100);
      } catch (InterruptedException e) {}
      
      //Registering the marker service makes the customizer close the tracker.
      ServiceRegistration marker = bc.registerService(MARKER_SERVICE_NAME, this, null);
      // The marker exists only long enough for addingService to see it and close the tracker.
      marker.unregister();
    } catch (InvalidSyntaxException ise) {
      ise.printStackTrace();
    }
  }
  
  public String getFeatureName() {
    return NAME;
  }

  public Feature evaluate() {
    return new ServiceRegFeature(NAME, SERV_NAMES);
  }

  public Object addingService(ServiceReference serviceReference) {
    // objectClass is a String[] because a service may be registered under several interfaces; each
    // name is added on its own.
    String[] servNames = (String[]) serviceReference.getProperty("objectClass");
    for (int i = 0; i < servNames.length; i++) {
      String servName = servNames[i];
      if (servName.equals(MARKER_SERVICE_NAME)) {
        //Marker service. Stop tracking.
        allServsTracker.close();
      } else {
        SERV_NAMES.add(servName);
      }
    }
    // Returning null tells the ServiceTracker not to track this reference, so modifiedService and
    // removedService are not called for it.
    return null;
  }

  public void modifiedService(ServiceReference serviceReference, Object object) {
  }

  public void removedService(ServiceReference serviceReference, Object obj) {
    SERV_NAMES.remove(serviceReference.getProperty("objectClass"));
  }
}
