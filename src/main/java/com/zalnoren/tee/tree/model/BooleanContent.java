package com.zalnoren.tee.tree.model;

import java.io.Serializable;

/**
 * Represents the content of a boolean-typed tree type node.
 * 
 */

public class BooleanContent extends Content implements Serializable {
    /** @serial */ private static final long serialVersionUID = -2975267017051950262L;

    
    /**
     * A null default is skipped rather than validated, so it is accepted even when allowsNull is
     * false.
     */
    public BooleanContent(Boolean defaultContent,
                          boolean allowsNull) throws ValidationException
    {
        super(Boolean.class, defaultContent, allowsNull);
    }
}
