package com.zalnoren.tee.tree.model;

import java.io.Serializable;

/**
 * Represents an enumeration of allowed content values for any of the
 * specialized content types. This content always builds on the provided
 * content, and therefore can't be of type <code>EnumeratedContent</code>.
 * <p>
 * the enumeration must always contain at least one element.
 * 
 */

public class EnumeratedContent extends Content implements Serializable {
    /** @serial */ private static final long serialVersionUID = 6680624983286771574L;
    
    private String list;
    private Content enumerated;
    private Object[] values;
    
    public EnumeratedContent(Content enumerated, Object[] values,
                             Object defaultContent, boolean allowsNull)
        throws ValidationException
    {
        // Order matters: setEnumeration checks values with the enumerated content, and the default
        // is checked against both, so it comes last.
        setEnumeratedContent(enumerated);
        setEnumeration(values);

        // Shares the content type of the wrapped content.
        setContentType(enumerated.getContentType());
        setAllowsNull(allowsNull);
        if(defaultContent != null) {
            setDefaultContent(defaultContent);
        }
    }

    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append("EnumeratedContent[ content=").append(enumerated);
        res.append(" def=\"").append(getDefaultContent()).append("\" enum=");
        appendList(res, getEnumeration(), ',');
        res.append(" ]");
        return res.toString();
    }
    
    /**
     * The content that is restricted to the provided
     * {@link #getEnumeration range of values}.
     */
    public Content getEnumeratedContent() {
        return enumerated;
    }

    /**
     * The values allowed for the values of the enumerated content.
     */
    public Object[] getEnumeration() {
        return values;
    }
    
    protected void setEnumeratedContent(Content enumeratedContent)
        throws ValidationException
    {
        if(enumeratedContent == null) {
            throw new ValidationException("Cant have null enumerated content");
        }
        if(enumeratedContent.getClass()
           .isAssignableFrom(EnumeratedContent.class))
        {
            throw new ValidationException
                ("Can't enumerate EnumeratedContent");
        }

        this.enumerated = enumeratedContent;
    }

    /**
     * At least one value is required, and appendList relies on that to close the brace.
     */
    protected void setEnumeration(Object[] values) throws ValidationException {
        if(values == null || values.length == 0) {
            throw new ValidationException("Cant have empty or null enum");
        }

        Content filter = getEnumeratedContent();
        for(int i = 0; i < values.length; i++) {
            // Each value must pass the wrapped content's checks, e.g. IntegerContent bounds.
            filter.validate(values[i]);
        }

        this.values = values;
    }

    /**
     * Validates that the provided content can be further verified according
     * to the underlying content type's rules, and that it is amongst the
     * allowed values.
     * 
     * @throws ValidationException <i>if the validation is unsuccessful</i>.
     * @see #getEnumeratedContent
     */
    protected boolean validateItem(Object content, String itemName)
        throws ValidationException
    {
        // Null and type checks follow the wrapped content's allowsNull, not this one's.
        if(!enumerated.validateItem(content, itemName)) {
            return false;
        }

        for(int i = 0; i < getEnumeration().length; i++) {
            // Matching uses equals, so an Integer 5 does not match a Long 5.
            if(getEnumeration()[i].equals(content)) {
                return true;
            }
        } // end for all list in enumeration

        throw new ValidationException
            (itemName + " \"" + content + "\" was not in " + getValueList());
    }

/**
 * Built once and cached; values are only set in the constructor.
 */
protected String getValueList() {
    if(list == null) {
        StringBuffer buffer = new StringBuffer();
        appendList(buffer, getEnumeration(), ',');
        list = buffer.toString();
    }
    return list;
} // end getValueList

/**
 * Output looks like {"a","b"}; the last item writes the closing brace, so an empty array would
 * leave it unclosed.
 */
private static void appendList(StringBuffer buffer, Object[] items,
                               char separator)
{
    buffer.append('{');
    for(int i = 0; i < items.length; i++) {
        appendQuoted(buffer, items[i].toString());
        buffer.append(i < items.length-1 ? separator:'}');
    }
} // end appendList

private static void appendQuoted(StringBuffer buffer, Object item) {
    buffer.append('"');
    buffer.append(item);
    buffer.append('"');
} // end appendQuoted

} // end EnumeratedContent
