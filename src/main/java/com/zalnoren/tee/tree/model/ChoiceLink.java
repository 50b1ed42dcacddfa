/*
 * A choice link ties one parent model node to a set of alternative child model nodes, kept in a
 * table keyed by each child's name, so names must be unique within one link. When a data node is
 * validated, the data children found under every alternative name are summed, and that total is
 * checked against the link's cardinality, not each alternative on its own. With recursion on, each
 * child found is then validated forward by its own model node. The equals and hashCode methods
 * look only at the parent's identity, the child count and the set of child names.
 */
package com.zalnoren.tee.tree.model;

import com.zalnoren.tee.tree.TreeNode;
import com.zalnoren.tee.tree.TreeNodeIterator;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class ChoiceLink extends Link implements Serializable {
    /** @serial */
    private static final long serialVersionUID = 5533344687264871697L;
    
    /**
     * Maps each child's name to its ModelNode; the table's key order is not fixed, so
     * getChildrenNames returns names in no stable order.
     */
    private final Hashtable children = new Hashtable();
    
    public ChoiceLink(ModelNode parent, ModelNode[] children,
                      LinkCardinality cardinality) {
        super(LinkType.CHOICE, cardinality, parent);
        
        if(children != null) {
            for(int i = 0; i < children.length; i++) {
                addChild(children[i]);
            }
        }
    }

    /**
     * A second node with a name already held is rejected with IllegalArgumentException, and the
     * first node stays in place.
     */
    public void addChild(ModelNode node) {
        String name = node.getName();
        if(children.get(name) != null) {
            throw new IllegalArgumentException
                ("Already have node " + name);
        }

        children.put(name, node);
    }
    
    public ModelNode getChild(String name) {
        return (ModelNode)children.get(name);
    }

    public ModelNode removeChild(String name) {
        return (ModelNode) children.remove(name);
    }
    
    public String[] getChildrenNames() {
    	if(children == null) {
    		return null;
    	}
        String[] res = new String[children.size()];

        int index = 0;
        for (Enumeration list = children.keys();
             list.hasMoreElements(); ) {
            res[index++] = (String) list.nextElement();
        }
        return res;
    }

    public int getNumChildren() {
        return (children != null ? children.size() : 0);
    }
    
    /**
     * Scans every stored node and compares by the node's equals, not by name.
     */
    public boolean hasChild(ModelNode metaType) {
        for (Enumeration childEnum = children.elements();
             childEnum.hasMoreElements(); ) {
            if(childEnum.nextElement().equals(metaType)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Children are matched only by name, so two links with the same parent object and the same
     * names are equal whatever nodes those names map to. Since the counts are checked first,
     * finding each of this link's names in the other link is enough to prove the two name sets are
     * the same.
     */
    public boolean equals(Object otherLink) {
        if(!(otherLink instanceof ChoiceLink)) {
            return false;
        }
        ChoiceLink link = (ChoiceLink)otherLink;
        if(getParent() != link.getParent())
            return false;

        if(getNumChildren() != link.getNumChildren())
            return false;

        String[] childrenNames = getChildrenNames();
        for(int i = 0; i < childrenNames.length; i++) {
            if(link.getChild(childrenNames[i]) == null) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Must agree with equals, so only the parent, the child count and the child names feed the
     * hash; the names are summed, since their order depends on how they were added.
     */
    public final int hashCode() {
        int hashCode = 101;
        hashCode = hashCode*13 + getParent().hashCode();
        hashCode = hashCode*13 + getNumChildren();

        String[] childrenNames = getChildrenNames();
        for(int i = 0; i < childrenNames.length; i++) {
            hashCode += childrenNames[i].hashCode();
        }

       return hashCode;
    }

    /**
     * getValidMetaType throws ValidationException for the first name the model does not know, so
     * Model.addLink rejects the link before attaching it to its parent.
     */
    protected void validateLinkEnds(Model model) throws ValidationException {
        // Check that all referenced metatypes are really valid
        model.getValidMetaType(getParent().getName());

        String[] childrenNames = getChildrenNames();
        for(int i = 0; i < childrenNames.length; i++) {
            model.getValidMetaType(childrenNames[i]);
        }
    }

    /**
     * Example: the alternatives are "a" and "b", and the data holds two "a" children and no "b".
     * The total is 2, so the cardinality ONE fails, while "?" passes when one child of either
     * alternative is present.
     */
    protected int validateDataNode(TreeNode data, boolean recursive)
        throws ValidationException
    {
        String[] childrenIds = getChildrenNames();
        TreeNodeIterator[] dataChildren =
            new TreeNodeIterator[childrenIds.length];

        // Find total number of children over all choices
        int totalChildren = 0;
        for(int i = 0; i < childrenIds.length; i++) {
            dataChildren[i] = data.getIterator(childrenIds[i]);
            totalChildren += dataChildren[i].getSize();
        }
        // The cardinality is checked before any recursion, so a count error is reported before any
        // child is validated.
        validateCardinality(data, totalChildren);
        
        // Now call validate for all valid children:
        if(recursive) {
            for(int i = 0; i < childrenIds.length; i++) {
                // This loop uses up the iterators filled above; the return value is the combined
                // count, not a count per alternative.
                while(dataChildren[i].hasNext()) {
                    getChild(childrenIds[i])
                        .validateForeward(dataChildren[i].getNext());
                }
            }
        } // endif recursive
        return totalChildren;
    } // end int validateDataNode
    
} // end class
