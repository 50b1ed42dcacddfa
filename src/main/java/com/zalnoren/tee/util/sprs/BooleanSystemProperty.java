package com.zalnoren.tee.util.sprs;

public class BooleanSystemProperty extends AbstractSystemProperty {

  /**
   * Customizes the container.
   */
  public BooleanSystemProperty(String name, boolean defaultValue, boolean autoRefresh) {
    super(name, String.valueOf(defaultValue), autoRefresh);
  }

  protected final String formatValue(String value) {
    // Only "true", ignoring case, gives true. Any other text, such as "yes", formats to "false",
    // so a set value never falls back to the default.
    return Boolean.valueOf(value).toString();
  }

  /**
   * @return the value of the system property as a boolean.
   */
  public final Boolean getBoolean() {
    return Boolean.valueOf(getValue());
  }

  /**
   * unboxing
   */
  public final boolean getBooleanValue() {
    // Never null, because Boolean.valueOf always returns an instance.
    return getBoolean();
  }

}
