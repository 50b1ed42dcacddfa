/*
 * Keeps one named system property as a formatted string with a default. Subclasses supply only
 * formatValue. The raw value is read through PropertyUtils with the current bundle context, then
 * formatted and cached, and it is written back into the JVM system properties when it changes. The
 * constructor, initialize and setValue each re-read the value through refresh, and getValue does
 * too when autoRefresh is set. The raw value found at construction is kept for reset.
 */
package com.zalnoren.tee.util.sprs;

import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.util.common.PropertyUtils;

import org.osgi.framework.BundleContext;

public abstract class AbstractSystemProperty implements SystemProperty {

  private static final String ARRAY_SEPARATOR = ", ";

  private final String name;

  /**
   * Cached formatted value; a missing or unformattable raw value becomes the default.
   */
  private String value;

  private final String defaultValue;

  /**
   * Raw value read before the first refresh and before initialize sets a context; it is not
   * formatted, and reset(false) restores it.
   */
  private final String initialValue;

  protected final boolean autoRefresh;

  /** The bundle context used to look up the property */
  protected BundleContext context;

  /**
   * Constructs the container.
   * 
   * @param name
   * @param defaultValue
   * @param autoRefresh
   */
  protected AbstractSystemProperty(String name, String defaultValue, boolean autoRefresh) {
    if (name == null)
      throw new IllegalArgumentException("(name == null)");

    // The trimmed name is the one stored and looked up, so " my.prop " and "my.prop" are the same
    // property.
    name = name.trim();
    if (name.length() == 0)
      throw new IllegalArgumentException("(name.length() == 0)");

    if (defaultValue == null)
      throw new IllegalArgumentException("(defaultValue == null)");

    this.name = name;
    // formatValue runs here before any subclass constructor body, so it cannot rely on subclass
    // fields.
    this.defaultValue = formatValue(defaultValue);
    this.autoRefresh = autoRefresh;
    this.initialValue = internalGetValue();
    refresh();
  }

  /**
   * Sets the bundle context and refreshes the value.
   * 
   * @param context
   */
  public void initialize(BundleContext context) {
    this.context = context;
    refresh();
  }

  /**
   * Performs the formatting of the value.
   * 
   * @param value
   *          - the string value to be formatted
   * @return the formatted string
   */
  protected abstract String formatValue(String value);

  // ~------------------------------------------------------------------------
  // Implementation of SystemProperty
  // ~------------------------------------------------------------------------

  public final String getName() {
    return name;
  }

  public final String getValue() {
    // Without autoRefresh, changes made elsewhere show only after refresh, initialize or setValue.
    if (autoRefresh)
      refresh(); // refresh only in auto refresh mode

    return value;
  }

  public final void setValue(String v) {
    // The raw string is stored first, and refresh then re-reads and formats it; null stands for
    // the default.
    internalSetValue((v == null)
        ? defaultValue
        : v);
    refresh();
  }

  public final String getDefaultValue() {
    return defaultValue;
  }

  public final void refresh() {
    final String oldValue = value;

    try {
      // Any exception while reading or formatting, such as new Integer throwing on "abc" in an
      // IntegerSystemProperty, is logged and leaves the default.
      String s = internalGetValue();
      value = (s == null)
          ? defaultValue
          : formatValue(s);
    } catch (Exception e) {
      if (LogManager.isWarnEnabled())
        LogManager.warn("Unable to format the system property value!", e);
      value = defaultValue;
    }

    // Only a changed value is written, so a raw "007" formatted to "7" is stored as "7"; on the
    // first refresh the old value is null, so the result is written.
    if (!value.equals(oldValue)) {
      internalSetValue(value);
    }
  }

  public final void reset(boolean default_) {
    // With default_ false and no initial value, setValue(null) falls back to the default.
    setValue(default_
        ? defaultValue
        : initialValue);
  }

  // ~------------------------------------------------------------------------
  // Other methods
  // ~------------------------------------------------------------------------

  public final String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append('(');
    sb.append(name).append(AbstractSystemProperty.ARRAY_SEPARATOR);
    sb.append(value).append(AbstractSystemProperty.ARRAY_SEPARATOR);
    sb.append(defaultValue).append(AbstractSystemProperty.ARRAY_SEPARATOR);
    sb.append(initialValue);
    sb.append(')');

    return sb.toString();
  }

  public final int hashCode() {
    int hc = 101;

    hc = hc * 13 + name.hashCode();

    if (value != null) {
      hc = hc * 13 + value.hashCode();
    }

    if (defaultValue != null) {
      hc = hc * 13 + defaultValue.hashCode();
    }

    if (initialValue != null) {
      hc = hc * 13 + initialValue.hashCode();
    }

    return hc;
  }

  private boolean equals0(final AbstractSystemProperty another) {
    if (another == null) {
      return false;
    }

    if (!this.name.equals(another.name)) {
      return false;
    }

    if (!this.value.equals(another.value)) {
      return false;
    }

    if (!this.defaultValue.equals(another.defaultValue)) {
      return false;
    }

    // the initial value is null when the property was not set at construction
    if ((this.initialValue == null)
        ? (another.initialValue != null)
        : !this.initialValue.equals(another.initialValue)) {
      return false;
    }

    return true;
  }

  public boolean equals(final Object another) {
    return ((another instanceof AbstractSystemProperty)
        ? equals0((AbstractSystemProperty) another)
        : super.equals(another));
  }

  private String internalGetValue() {
    return PropertyUtils.getProperty(context, name);
  }

  private void internalSetValue(String v) {
    System.getProperties().put(name, v);
  }

}
