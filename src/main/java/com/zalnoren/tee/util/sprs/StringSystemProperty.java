/*
 * Holds a string-valued system property whose value is stored exactly as read, with no formatting.
 */
package com.zalnoren.tee.util.sprs;

public class StringSystemProperty extends AbstractSystemProperty {

  /**
   * Customizes the container.
   */
  public StringSystemProperty(String name, String defaultValue, boolean autoRefresh) {
    super(name, defaultValue, autoRefresh);
  }

  protected String formatValue(String value) {
    return value;
  }

}
