package com.zalnoren.tee.tree.model;

import com.zalnoren.tee.tree.TreeNode;

import java.io.Serializable;

/** 
 * A link ties two nodes of the model tree together, thus defining how
 * they are related, and the number of times this relation can be used in
 * an actual tree.
 * All <code>Link</code> subclasses must be serializable.
 * 
 */

public abstract class Link implements Serializable {
    /**
     * All three are fixed at construction; a null parent is accepted here.
     */
    private final LinkCardinality cardinality;
    private final LinkType type;

    private final ModelNode parent;

    protected Link(LinkType type, LinkCardinality cardinality,
                   ModelNode parent) {
        this.type = type;
        this.cardinality = cardinality;
        this.parent = parent;
    }

	public final ModelNode getParent() {
        return parent;
    }
    
    /**
     * The cardinality defines the number of child nodes of a certain choice
     * that can be used. See class {@link LinkCardinality for details}.
     */
    public final LinkCardinality getCardinality() {
        return cardinality;
    }

    public final LinkType getType() {
        return type;
    }

    /**
     * Does a search in the link sub-nodes for the provided node.
     */
    public abstract boolean hasChild(ModelNode metaType);

    /**
     * Returns <code>true</code> if the provided object is also a
     * <code>Link</code> and identifies exactly the same children as this
     * link.
     */
    public abstract boolean equals(Object otherLink);
    
    /**
     * Subclasses must keep this consistent with equals, since links are compared with equals.
     */
    public abstract int hashCode();

    /**
     * Validates that the ends of all links are pointing to
     * {@link ModelNode}s that
     * are defined. This method is invoked in {@link Model#addLink}.
     */
    protected abstract void validateLinkEnds(Model model)
        throws ValidationException;

    /**
     * Validates the provided node's number of children against the
     * cardinality, and optionally, also the children themselves.
     * 
     * @param dataNode The data node to validate with the model.
     * @param recursive If set, every child found for this link is also
     * validated foreward.
     * @return Number of children found in the node for this link.
     */
    protected abstract int validateDataNode(TreeNode dataNode, boolean recursive)
        throws ValidationException;

/**
 * Throws on a count mismatch. With at least one child, the exception carries
 * dataParent.getIterator().asArray() under the name "Children"; with zero, it carries nothing
 * extra.
 */
protected void validateCardinality(TreeNode dataParent, int numChildren)
    throws ValidationException
{
    boolean violated = !cardinality.matches(numChildren);
    if(violated) {
        String message =
            dataParent + " violates cardinality of link " + toString() +
            " with number of children " + numChildren;
        
        // Built only after the mismatch is found, so matching counts never call toString or the
        // iterator.
        throw (numChildren > 0 ?
               new ValidationException
               (message, "Children", dataParent.getIterator().asArray()):
               new ValidationException(message));
    }
} // end validateCardinality

} // end class
