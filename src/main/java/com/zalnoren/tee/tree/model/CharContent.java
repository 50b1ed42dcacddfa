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
}
