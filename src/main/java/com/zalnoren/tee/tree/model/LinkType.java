package com.zalnoren.tee.tree.model;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Meta-property of links defining the different valid kinds of links.
 * Currently, the valid values are {@link #SINGLE} and {@link #CHOICE - see}
 * their respective descriptions.
 * 
 */

public final class LinkType implements Serializable
{
    /**
     * The single type of link represents relation to a single sub-node.
     */
    public static final LinkType SINGLE = new LinkType("single");
    
    /**
     * The {@link ChoiceLink choice} type of link represents a set of
     * possible relations to sub-nodes.
     */
    public static final LinkType CHOICE = new LinkType("choice");

    /**
     * Must follow SINGLE and CHOICE, since static fields are initialized in textual order.
     */
    private static final LinkType[] VALUES =
        new LinkType[] { SINGLE, CHOICE };

    private static final Hashtable LOOKUP = new Hashtable();
    static {
    	for (int i = 0; i < VALUES.length; i++) {
			LinkType type = VALUES[i];
			LOOKUP.put(type.name, type);
		}
    }
    
    private final String name;
    
    private LinkType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
    
    public static LinkType[] values() {
        // Returns a copy, so callers cannot change the array used for lookup.
        return VALUES.clone();
    }

    public static LinkType valueOf(String name) {
    	// Accepts "single" or "choice"; any other name, including a different case, returns null.
    	return (LinkType)LOOKUP.get(name);
    }

    /**
     * A deserialized type is replaced by the constant of its name, so identity compares still hold.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueOf(name);
    }
    
} // end class
