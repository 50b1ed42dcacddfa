/*
 * Provides the sys.prop feature from a clone of the framework properties. The clone is taken by
 * the first instance constructed and shared through a static field by all later ones.
 */
package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.feature.Feature;
import com.zalnoren.tee.execution.feature.FeatureEvaluator;
import com.zalnoren.util.common.PropertyUtils;

import java.util.Properties;

public class SysPropFeatureEvaluator implements FeatureEvaluator {
  
  private static final String NAME = "sys.prop";
  
  private static Properties sysProps;

  public SysPropFeatureEvaluator(OsgiTarget target) {
    if (sysProps == null) {
      // Cloning keeps later changes to the source properties out of the snapshot.
      sysProps = (Properties) PropertyUtils.getProperties(target.getBundleContext()).clone();
    }
  }
  
  public String getFeatureName() {
    return NAME;
  }

  public Feature evaluate() {    
    return new SysPropFeature(NAME, sysProps);
  }
}
