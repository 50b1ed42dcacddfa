/*
 * Feature that matches strings of the form name=value against a properties snapshot held by
 * reference.
 */
package com.zalnoren.tee.execution.feature.impl;

import com.zalnoren.tee.execution.feature.Feature;

import java.util.Properties;

final class SysPropFeature extends Feature {

  /** serialVersionUID */
  private static final long serialVersionUID = 6553667951409847995L;

  private final Properties sysProps;

  protected SysPropFeature(String name, Properties sysProps) {
    super(name, "empty");
    this.sysProps = sysProps;
  }
  
  public boolean matchValue(String value) {
    try {
      // The split is at the first '=': " os.name = Linux " gives the name "os.name" and the value
      // "Linux", and both sides are trimmed before the exact comparison. Text without '=' gives
      // index -1, substring throws, and the catch returns false.
      int separatorIndex = value.indexOf('=');
      String propName = value.substring(0, separatorIndex).trim();
      String propValue = value.substring(separatorIndex + 1).trim();
      
      String property = sysProps.getProperty(propName);
      if (property == null) {
        return false;
      }
      property = property.trim();

      return propValue.equals(property);
    } catch (StringIndexOutOfBoundsException no) {
      return false;
    }
  }
}
