package com.zalnoren.tee.config;

/**
 * To create a interface with constants for the configuration processing.
 */
public interface ConfigConstants {
    
    /**
     * The root node of the configuration(s).
     */
    public static final String CONFIG = "osgi-config";
    
    /**
     * The configuration node named 'property' is used to specify system (host) 
     * properties to be configured.
     * The property is specified by its name and value, e.g:<br>
     * <br>
     * <code>
     * &lt;osgi-config&gt;<br>
     *    .<br>
     *    ...<br>
     *    &lt;property&gt;org.osgi.setting.BundleRepositoryRoot<br>
     *        &lt;prop-value&gt;file:/c:/repository&lt;/prop-value&gt;<br>
     *    &lt;/property&gt;<br>
     *    ...<br>
     * &lt;/osgi-config&gt;<br>
     * </code>
     */
    public static final String PROPERTY = "property";
    
    /**
     * The node specifies nested property value for property node.
     * See {@link #PROPERTY}.
     */
    public static final String PROPERTY_VALUE = "prop-value";
    
    /**
     * The configuration node named 'feature' is used to specify which feature id has to have a value.
     * The feature id is specified by its name and value e.g:  <br>
     * <br>
     * <code>
     * &lt;osgi-config&gt;<br>
     *    .<br>
     *    ...<br>
     *    &lt;feature&gt;swtTookKit<br>
     *        &lt;feature-value&gt;DefaultSwtToolkit&lt;/feature-value&gt;<br>
     *    &lt;/feature&gt;<br>
     *    ...<br>
     * &lt;/osgi-config&gt;<br>
     * </code>
     */    
    public static final String FEATURE = "feature";
    
    /**
     * Constant for parsing feature-value element.
     * @see #FEATURE
     */
    public static final String FEATURE_VALUE = "feature-value";
    
    /**
     * A configuration node specifying a bundle that needs to be setup.
     * The bundle value can be a bundle id, location, path/URL....<br>
     * Nested nodes:
     * <ul>
     * <li>{@link #PROPERTY} - specifies bundle specific properties to be setup <b>before</b> the 
     * bundle is actually created and started</li>
     * 
     * <li>{@link #FEATURE} - System features which must match, otherwise the bundle is ignored</li>
     * 
     * <li>{@link #BUNDLE_OBJCLASS} - node specifying how an object class definition needs to be setup.</li>
     * </ul> 
     * <br>
     * The bundle configuration is the most complex one:<br>
     * <code>
     * &lt;osgi-config&gt;<br>
     *    .<br>
     *    ...<br>
     *    &lt;bundle&gt;com.zalnoren.tools.bundle<br>
     *        &lt;property&gt;sysprop1<br>
     *            &lt;prop-value&gt;value1&lt;/prop-value&gt;<br>
     *        &lt;/property&gt;<br>
     *        &lt;property&gt;sysprop2<br>
     *            &lt;prop-value&gt;value2&lt;/prop-value&gt;<br>
     *        &lt;/property&gt;<br>
     *        &lt;action&gt;install&amp;start&lt;/action&gt;<br>
     *        &lt;object-class&gt;com.zalnoren.tools_obj_class<br>
     *            &lt;attribute&gt;AttributeStirng<br>
     *                &lt;string&gt;String value&lt;/string&gt;<br>
     *            &lt;/attribute&gt;<br>
     *            &lt;attribute&gt;intAttribute<br>
     *                &lt;int&gt;123&lt;/int&gt;<br>
     *            &lt;/attribute&gt;<br>
     *        &lt;/object-class&gt;<br>
     *    &lt;/bundle&gt;<br>
     *    ...<br>
     * &lt;/osgi-config&gt;<br>
     * </code>
     */
    public static final String BUNDLE = "bundle";
    
    /**
     * Bundle action, see ACTION constants.
     */
    public static final String BUNDLE_ACTION = "action";
    
    /**
     * The node specifies delay to perform after bundle action.
     */
    public static final String BUNDLE_ACTION_DELAY = "action-delay";

    /**
     * The object class may be 'homeless' or one typically associated with a bundle.
     * A bundle is uniquely identified by its location, retrievable by the location() method.  
     * Therefore, a homeless object class simply does is not associated with a bundle.
     * <br>
     * Example for homeless OCD setup:
     * <code>
     * &lt;object-class&gt;HomelessOCD<br>
     * ...<br>
     * &lt;/object-class&gt;<br>
     * </code>
     * OCD associated with some bundle:
     * <code>
     * &lt;bundle&gt;com.zalnoren.mbs.i13n.Locale<br>
     * ...<br>
     * &lt;object-class&gt;mbs.i13n.LocaleContext<br>
     * ...<br>
     * &lt;/object-class&gt;<br>
     * &lt;/bundle&gt;<br>
     * </code>
     */
    public static final String BUNDLE_OBJCLASS = "object-class"; 
    
    /**
     * A nested node for {@link #ATTRIBUTE_CARDINALITY} and attribute value.
     */
    public static final String ATTRIBUTE = "attribute";
    
    /**
     * A nested node describing how the attribute value is read: 0 for a single
     * value, a positive number for an array of that length and a negative number
     * for a vector.<br>
     * Example:<br>
     * <code>  
     * &lt;array-attr&gt;<br>
     *   &lt;int&gt;10000&lt;/int&gt;<br>
     *   &lt;true/&gt;<br>
     *   &lt;cardinality&gt;-5&lt;/cardinality&gt;<br>
     *   &lt;int&gt;1&lt;/int&gt;<br>
     *   &lt;float&gt;2.34f&lt;/float&gt;<br>
     * &lt;/array-attr&gt;<br>
     * </code>
     */
    public static final String ATTRIBUTE_CARDINALITY = "cardinality";
    
    /**
     * Attribute types: string
     */
    public static final String ATTRIBUTE_STRING = "string";
    
    /**
     * Attribute types: boolean
     */
    public static final String ATTRIBUTE_BOOLEAN = "boolean";
    
    /**
     * Attribute types: char
     */
    public static final String ATTRIBUTE_CHAR = "char";
    
    /**
     * Attribute types: byte
     */
    public static final String ATTRIBUTE_BYTE = "byte";
    
    /**
     * Attribute types: short
     */
    public static final String ATTRIBUTE_SHORT = "short";
    
    /**
     * Attribute types: int
     */
    public static final String ATTRIBUTE_INT = "int";
    
    /**
     * Attribute types: long
     */
    public static final String ATTRIBUTE_LONG = "long";
    
    /**
     * Attribute types: float
     */
    public static final String ATTRIBUTE_FLOAT = "float";
    
    /**
     * Attribute types: double
     */
    public static final String ATTRIBUTE_DOUBLE = "double";
    
    /**
     * Bundle action: install
     */
    public static final String ACTION_INSTALL = "install";
    
    /**
     * Bundle action: install & start
     */
    public static final String ACTION_INSTALL_START = "install&start";
    
    /**
     * Bundle action: start
     */
    public static final String ACTION_START = "start";
    
    /**
     * Bundle action: stop
     */
    public static final String ACTION_STOP = "stop";
    
    /**
     * Bundle action: uninstall
     */
    public static final String ACTION_UNINSTALL = "uninstall";
}
