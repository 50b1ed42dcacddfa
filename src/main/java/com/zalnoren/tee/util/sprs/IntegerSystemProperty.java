/*
 * Holds an integer-valued system property: formatting parses with new Integer, so "007" becomes
 * "7" and a non-numeric value throws, which the base class turns into the default.
 */
package com.zalnoren.tee.util.sprs;

public class IntegerSystemProperty extends AbstractSystemProperty {

  /**
   * Customizes the container.
   */
  public IntegerSystemProperty(String name, int defaultValue, boolean autoRefresh) {
    super(name, String.valueOf(defaultValue), autoRefresh);
  }

  protected final String formatValue(String value) {
    return new Integer(value).toString();
  }

  /**
   * @return the value of the system property
   */
  public final Integer getInteger() {
    return new Integer(getValue());
  }

  /**
   * unboxing
   */
  public final int getIntegerValue() {
    return getInteger();
  }

}
