package com.zalnoren.tee.tree.model;

import java.io.Serializable;

/**
 * Represents the content of a char-typed tree type node.
 * 
 */

public class CharContent extends Content implements Serializable {
    /** @serial */ private static final long serialVersionUID = 7793685234212959302L;

    
    /**
     * Content must be a Character or a subclass; a null default leaves no default set.
     */
    public CharContent(Character defaultContent,
                       boolean allowsNull) throws ValidationException
    {
        super(Character.class, defaultContent, allowsNull);
    }

    /**
     * Character has no String constructor, so the one character of the text is taken; empty text
     * gives the default.
     */
    public Object createFromString(String data) throws Exception {
        if (data == null || data.length() == 0) {
            return getDefaultContent();
        }
        if (data.length() != 1) {
            throw new ValidationException("Not a single character: " + data);
        }
        return new Character(data.charAt(0));
    }
}
