package com.zalnoren.tee.tree.model;

import java.io.Serializable;
import java.lang.reflect.Constructor;

/**
 * Holds the content of tree nodes, representing the content and default value.
 * Also holds validation mechanism for these items.
 * <p>
 * Default and actual node values can be of any type that have a String
 * constructor. Actual values can also be null, when <tt>allowsNull</tt> is
 * set.
 * 
 * 
 */
public class Content implements Serializable {
    /** @serial */ private static final long serialVersionUID = 8252871488098261203L;

    private Class contentType;
    /**
     * Not serialized; it is looked up again on the first createFromString after deserialization.
     */
    private transient Constructor stringConstructor;
    private Object defaultContent;
    private boolean allowsNullFlag;

    /**
     * The content type must be initialized by subclasses before the content
     * can be verified.
     */
    protected Content() {
    }

    /**
     * Constructor. Sets all items to the provided values.
     * @param contentType The type of the content: must have a String
     * constructor, and can't be primitive types (replace these by their class
     * counterparts).
     * @param defaultContent The default value of the type (if provided).
     * @param allowsNullFlag Set if the actual content of the node can be null.
     */
    public Content(Class contentType, Object defaultContent,
                   boolean allowsNullFlag) throws ValidationException {
        // The type and the null flag must be set before the default, because validateItem reads
        // both.
        setContentType(contentType);
        setAllowsNull(allowsNullFlag);
        if(defaultContent != null) {
            setDefaultContent(defaultContent);
        }
    }

    public String toString() {
        return getContentType().getName();
    }

    /**
     * The Java class type associated with this content.
     */
    public Class getContentType() {
        return contentType;
    }

    /**
     * Creates a new instance of content for a node of this type, from the
     * node's String representation. If data is null or an empty string, the
     * default content is used, if provided
     * (see {@link #Content(Class,Object,boolean) the constructor}.
     * 
     * @return The content as instance of {@link #getContentType}.
     * @throws Exception If an error occurs which prevents content creation.
     */
    public Object createFromString(String data) throws Exception {
        // The default is returned as it is, without validation, and may itself be null.
        if(data == null || data.length() == 0) {
            // No data - need to return default content
            return getDefaultContent();
        }
        else {
            // Looked up once per instance and then cached.
            if(stringConstructor == null) {
                try {
                    stringConstructor =
                        contentType.getConstructor(new Class[]{String.class});
                }
                catch(NoSuchMethodException exc) {
                    // Reported as IllegalStateException, not as ValidationException.
                    throw new IllegalStateException
                        ("Content type " + contentType + " does not have a " +
                         "String constructor");
                }
            }
            // Exceptions from the constructor reach the caller wrapped in
            // InvocationTargetException; the new instance is not validated.
            return stringConstructor.newInstance(new Object[]{ data});
        }
    }

    /**
     * Set if a node of this content node type is allowed to have null content.
     */
    public boolean allowsNull() {
        return allowsNullFlag;
    }

    /**
     * The default value for a new node of this type.
     */
    public Object getDefaultContent() {
        return defaultContent;
    }
    
    /**
     * Validates the content, and is equivalent to
     * <code>validateItem(content, "Content")</code>.
     * @see #validateItem(java.lang.Object,java.lang.String)
     * @throws ValidationException <i>if the validation is unsuccessful</i>.
     */
    public void validate(Object content) throws ValidationException {
        validateItem(content, "Content");
    }

    /**
     * Validated first, so a rejected value leaves the previous default in place.
     */
    public void setDefaultContent(Object defaultContent)
        throws ValidationException   
    {
        validateItem(defaultContent, "Default content");
        this.defaultContent = defaultContent;
    }
    
    /**
     * contentType must never be null, because toString and validateItem dereference it.
     */
    public void setContentType(Class contentType) {
        if(contentType == null) {
            throw new NullPointerException
                ("Can't have null for a content type");
        }

        this.contentType = contentType;
    }

    public void setAllowsNull(boolean allowsNullFlag) {
        this.allowsNullFlag = allowsNullFlag;
    }

    /**
     * Validates an <code>Object</code> as the valid internal representation
     * of a part of this content. The part can be for example, the
     * defaultContent of this object, or a value of an instance. The test is
     * successful if the item is either null and
     * {@link #allowsNull} is <code>true</code>,
     * or of the {@link #getContentType required type} or a subclass of that.
     * 
     * @param itemName A name of the item (e.g. "Default content") which is
     * used in the an exception if throwed.
     * @return <code>true</code> If the item is non-null and can be further
     * validated for the specific requirements of its type, or
     * <code>false</code> otherwise.
     * @throws ValidationException <i>if the validation is unsuccessful</i>.
     */
    protected boolean validateItem(Object content, String itemName)
        throws ValidationException
    {
        // Null passes only when allowsNull is set; returning false tells subclasses to skip their
        // own range or value checks.
        if(content == null) {
            if(!allowsNull()) {
                throw new ValidationException
                    (itemName + " can't be null");
            }
            return false;
        }
        else {
            Class nodeType = content.getClass();
            Class contentType = getContentType();
            // Subclasses of the content type pass too, e.g. any Integer when the type is Number.
            if(!contentType.isAssignableFrom(nodeType)) {
                throw new ValidationException
                    (itemName + " has type " + nodeType + " rather than " +
                     contentType);
            }
            return true;
        }
    }
}
