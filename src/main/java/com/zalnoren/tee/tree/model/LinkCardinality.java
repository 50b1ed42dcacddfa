package com.zalnoren.tee.tree.model;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Meta-property of links that defines the number of child nodes of a certain
 * choice that can be used. The valid cardinality values
 * are</p>
 * <dl>
 * <dt><b>?</b></dt>
 * <dd>Zero to one nodes must be present</dd>
 * <dt><b>*</b></dt>
 * <dd>Zero to many nodes must be present</dd>
 * <dt><b>+</b></dt>
 * <dd>One to many nodes must be present</dd>
 * <dt><b>1</b></dt>
 * <dd>Exactly this one node must be present</dd>
 * </dl>
 * In all cases, the validation of cardinality does not verify that the
 * children correspond to the model; in particular, an illegal node can be
 * present and validate with for example, a cardinality of <b>*</b>.
 * 
 */

public abstract class LinkCardinality implements Serializable {
    /**
     * Symbols map to counts: 1 is exactly one, ? is zero or one, + is one or more, * is any
     * number.
     */
    public static final LinkCardinality ONE = new LinkCardinality('1') {
            public boolean matches(int numItems) {
                return numItems == 1;
            }
        };
    
    public static final LinkCardinality ONE_AT_MOST = new LinkCardinality('?') {
            public boolean matches(int numItems) {
                return numItems == 0 || numItems == 1;
            }
        };
    
    public static final LinkCardinality ONE_AT_LEAST = new LinkCardinality('+') {
            public boolean matches(int numItems) {
                return numItems >= 1;
            }
        };
    
    /**
     * Accepts every non-negative count.
     */
    public static final LinkCardinality ANY = new LinkCardinality('*') {
            public boolean matches(int numItems) {
                return numItems >= 0;
            }
        };
    
    /**
     * Declared after the constants so static initialization sees them non-null; the static block
     * below must stay after both VALUES and LOOKUP.
     */
    private static final LinkCardinality[] VALUES = new LinkCardinality[] {
        ONE, ONE_AT_MOST, ONE_AT_LEAST, ANY
    };
    
    private static final Hashtable LOOKUP = new Hashtable();
    static {
    	for (int i = 0; i < VALUES.length; i++) {
			LinkCardinality card = VALUES[i];
			LOOKUP.put(card.symbol, card);
		}
    }
        
    private final String symbol;

    /**
     * Package-private, so only this package can add cardinalities.
     */
    LinkCardinality(char symbol) {
        this.symbol = "" + symbol;
    }

    public String toString() {
        return symbol;
    }

    /**
     * Verifies that the provided number of node children correspond to the
     * cardinality. 
     */
    public abstract boolean matches(int numItems);

    /**
     * Takes the one-character symbol, e.g. "+"; unknown names return null.
     */
    public static LinkCardinality valueOf(String name) {
    	return (LinkCardinality)LOOKUP.get(name);
    }

    /**
     * A deserialized cardinality is replaced by the constant of its symbol, so identity compares
     * still hold; protected, so that it applies to the constants' own classes.
     */
    protected Object readResolve() throws ObjectStreamException {
        return valueOf(symbol);
    }
    
} // end class
