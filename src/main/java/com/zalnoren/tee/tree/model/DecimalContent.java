package com.zalnoren.tee.tree.model;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Represents the content of a floating point-typed tree type node.
 * 
 */

public class DecimalContent extends Content implements Serializable {
    /** @serial */ private static final long serialVersionUID = -460661795443745951L;

    /**
     * Both bounds are exclusive in validateItem.
     */
    private double minValue;
    private double maxValue;
    /**
     * Not serialized; it is looked up again on the first use after deserialization.
     */
    private transient Method doubleValueMethod = null;

    public DecimalContent(Class contentType,
                         Double minValue, Double maxValue, Double defaultContent,
                         boolean allowsNull)
        throws ValidationException
    {
        // The content type comes first because setDoubleValueMethod and setBounds read it;
        // setBounds must come before the default, whose validation checks the bounds.
        setContentType(contentType);
        setAllowsNull(allowsNull);
        setDoubleValueMethod();

        setBounds(minValue, maxValue);

        if(defaultContent != null) {
            // For any type other than Double, the default is stored as a Float.
            setDefaultContent(getFromDouble(defaultContent));
        }
    } // end constructor

    public String toString() {
        return "DecimalContent[ base=" + getContentType() +
            ", min=" + minValue + ", max=" + maxValue +
            ", def=" + getDefaultContent() + " ]";
    }
    
    /**
     * Validates the value hold by <code>Content</code> against the
     * minValue and maxValue set.
     *
     * @throws ValidationException <i>if the validation is unsuccessful</i>.
     */
    protected boolean validateItem(Object content, String itemName)
        throws ValidationException
    {
        if(!super.validateItem(content, itemName)) {
            return false;
        }

        double value = getAsDouble(content).doubleValue();
        // Rejected when the value is at or below the minimum or at or
        // above the maximum
        if(!(value > minValue) || !(value < maxValue)) {
            throw new ValidationException
                (itemName + " must be within (" + minValue + ',' + maxValue +
                 ')');
        }
        return true;
    } // end validateItem

    protected Double getAsDouble(Object content) throws ValidationException {
        // validateItem never calls this with null; a null would read as 0.
        if(content == null) {
            return new Double(0);
        }

        try {
            if(doubleValueMethod == null) {
                setDoubleValueMethod();
            }
            // Relies on doubleValue returning a double, which invoke boxes as Double.
            return (Double)doubleValueMethod.invoke(content, null);
        }
        catch(Exception exc) {
            throw new ValidationException("Invalid content type: " + exc);
        }
    } // end getAsDouble

    /**
     * Every non-Double type maps to Float, e.g. 2.5 becomes 2.5f, and narrowing may lose
     * precision.
     */
    protected Object getFromDouble(Double content) {
        Class contentType = getContentType();

        if(contentType != Double.class && content != null) {
            return new Float((float) content.doubleValue());
        }
        else {
            return content;
        }
    } // end getFromDouble
    
    /**
     * Null bounds fall back to the type's own limits; bounds beyond those limits, or min greater
     * than max, throw.
     */
    protected void setBounds(Double minValue, Double maxValue)
        throws ValidationException
    {
        Class contentType = getContentType();
        // The type's limits are its largest negative and positive values.
        if(contentType == Double.class) {
            this.minValue = -Double.MAX_VALUE;
            this.maxValue = Double.MAX_VALUE;
        }
        else
        {
            this.minValue = -Float.MAX_VALUE;
            this.maxValue = Float.MAX_VALUE;
        } // end if
        
        if(minValue == null) {
            minValue = new Double(this.minValue);
        }
        if(maxValue == null) {
            maxValue = new Double(this.maxValue);
        }

        double min = minValue.doubleValue();
        double max = maxValue.doubleValue();

        if(min < this.minValue || max > this.maxValue) {
            throw new ValidationException("Min/max value outside the range " +
                                          "allowed by the content type");
        }
        if(min > max) {
            throw new ValidationException("minValue > maxValue");
        }
        this.minValue = min;
        this.maxValue = max;
    } // end setBounds

    protected void setDoubleValueMethod() throws ValidationException {
        try {
            // Any type with a public no-argument doubleValue passes here.
            doubleValueMethod = getContentType().getMethod("doubleValue", null);
        }
        catch(NoSuchMethodException exc) {
            throw new ValidationException
                ("The content type is not one of Byte, Short, Integer, Long");
        }
    }

} // end class
