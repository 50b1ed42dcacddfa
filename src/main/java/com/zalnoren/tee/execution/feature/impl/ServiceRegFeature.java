/*
 * Feature that matches a service interface name by exact, case-sensitive membership in the list
 * passed at construction. The list is kept by reference.
 */
package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.feature.Feature;

import java.util.List;

final class ServiceRegFeature extends Feature {

  /** serialVersionUID */
  private static final long serialVersionUID = -3570736813396254630L;

  private final List servNames;

  protected ServiceRegFeature(String name, List servNames) {
    super(name, "empty");
    this.servNames = servNames;
  }
  
  public boolean matchValue(String serviceName) {
    return servNames.contains(serviceName);
  }

}
