/*
 * Holds whole-number node content of a wrapper type whose value is read through its reflective
 * longValue method. Bounds and the default arrive as Long values: the bounds are clipped to the
 * content type's own range, and the default is narrowed to the content type. Every validated value
 * must fall within the inclusive bounds [min, max]. The constructor's order matters: the content
 * type is set first because setBounds, getFromLong and setLongValueMethod all read it. The bounds
 * are set before the default because setDefaultContent calls the validateItem override here, which
 * checks against them.
 */
package com.zalnoren.tee.tree.model;

import java.io.Serializable;
import java.lang.reflect.Method;

public class IntegerContent extends Content implements Serializable {
    /** @serial */ private static final long serialVersionUID = -5291509783859977682L;

    /**
     * After setBounds succeeds, these hold the inclusive bounds, always within the content type's
     * range.
     */
    private long minValue;
    private long maxValue;

    /**
     * Not serialized; it is looked up again on the first use after deserialization.
     */
    private transient Method longValueMethod = null;
    
    public IntegerContent(Class contentType, 
                         Long minValue, Long maxValue, Long defaultContent,
                         boolean allowsNull)
        throws ValidationException
    {
        setContentType(contentType);
        setAllowsNull(allowsNull);
        // Looking up longValue here makes a type that lacks that method fail during construction
        // with a ValidationException.
        setLongValueMethod();

        setBounds(minValue, maxValue);
        if(defaultContent != null) {
            setDefaultContent(getFromLong(defaultContent));
        }
    } // end constructor

    public String toString() {
        return "IntegerContent[ base=" + getContentType() +
            ", min=" + minValue + ", max=" + maxValue +
            ", def=" + getDefaultContent() + " ]";
    }
    
    /**
     * Example: for Byte with min null and max 200, the type range is [-128,127], and 200 > 127
     * throws. With min 10 and max 5 it throws "minValue > maxValue". On either throw, the fields
     * are left holding the type's full range.
     */
    public void setBounds(Long minValue, Long maxValue)
        throws ValidationException
    {
        Class contentType = getContentType();

        if(contentType == Byte.class) {
            this.minValue = Byte.MIN_VALUE;
            this.maxValue = Byte.MAX_VALUE;
        }
        else if(contentType == Short.class) {
            this.minValue = Short.MIN_VALUE;
            this.maxValue = Short.MAX_VALUE;
        }
        else if(contentType == Integer.class) {
            this.minValue = Integer.MIN_VALUE;
            this.maxValue = Integer.MAX_VALUE;
        }
        else
        {
            // A long is only bounded by its own range.
            this.minValue = Long.MIN_VALUE;
            this.maxValue = Long.MAX_VALUE;
        } // end if is not LONG
        
        if(minValue == null) {
            minValue = new Long(this.minValue);
        }
        if(maxValue == null) {
            maxValue = new Long(this.maxValue);
        }

        long min = minValue.longValue();
        long max = maxValue.longValue();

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

    /**
     * Validates that the value hold by <code>Content</code> is between the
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

        // Example: with bounds [0,10], an Integer of 10 passes and 11 throws.
        long value = getAsLong(content).longValue();
        if(value < minValue || value > maxValue) {
            throw new ValidationException
                (itemName + " must be within [" + minValue + ',' + maxValue +
                 ']');
        }
        return true;
    } // end validateItem

    protected Long getAsLong(Object content) throws ValidationException {
        if(content == null) {
            // validateItem never reaches this with null, because the super call returns false
            // first.
            return new Long(0);
        }

        try {
            if(longValueMethod == null) {
                setLongValueMethod();
            }
            // The cast holds because Method.invoke boxes a primitive long result into a Long; any
            // reflection failure is wrapped in a ValidationException.
            return (Long)longValueMethod.invoke(content, null);
        }
        catch(Exception exc) {
            throw new ValidationException("Invalid content type: " + exc);
        }
    } // end getAsLong

    /**
     * Narrowing uses a plain cast, so for a Short type a Long of 42 becomes Short 42; a Long type,
     * or null, is returned unchanged.
     */
    protected Object getFromLong(Long content) {
        Class contentType = getContentType();
        if(contentType != Long.class && content != null) {
            long val = content.longValue();
            if(contentType == Byte.class) {
                return new Byte((byte)val);
            }
            else if(contentType == Short.class) {
                return new Short((short)val);
            }
            else if(contentType == Integer.class) {
                return new Integer((int)val);
            }
            else {
                // Should never happen !!
                throw new IllegalArgumentException
                    ("Illegal content type: " + contentType);
            }
        }
        else {
            return content;
        }
    } // end getFromLong
    
    /**
     * Only a public no-argument longValue is found; without one, the type is rejected.
     */
    protected void setLongValueMethod() throws ValidationException {
        try {
            longValueMethod = getContentType().getMethod("longValue", null);
        }
        catch(NoSuchMethodException exc) {
            throw new ValidationException
                ("The content type is not one of Byte, Short, Integer, Long");
        }
    }
    
} // end class
