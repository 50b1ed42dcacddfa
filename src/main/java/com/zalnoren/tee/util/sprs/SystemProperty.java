package com.zalnoren.tee.util.sprs;

/**
 * A named system property with a fixed default and an initial value captured at creation. getValue
 * may return a cached value until refresh is called.
 */
public interface SystemProperty {

  /**
   * @return the name of the system property.
   */
  String getName();

  /**
   * 
   * @return the value of the system property.
   */
  String getValue();

  /**
   * Sets new value of the system property.<br>
   * If the new value is <b>null</b> the default value will be set instead.
   * 
   * @param value
   *          the new value of the system property.
   */
  void setValue(String value);

  /**
   * 
   * @return the default value of the system property.
   */
  String getDefaultValue();

  /**
   * Refresh the value of the system property.<br>
   * Thus if any change was made to the system property, it will be returned.
   */
  void refresh();

  /**
   * Resets the system property value either to the default one or to the initial
   * one.<br>
   * The initial one is the value that was when the container was created.
   * 
   * @param default_
   *          reset to default value if true, else set the initial value.
   */
  void reset(boolean default_);

}
