package com.zalnoren.tee.tree.model;

import com.zalnoren.tee.tree.TreeNode;
import com.zalnoren.tee.tree.TreeNodeIterator;

import java.io.Serializable;

/**
 * SingleLink is a {@link Link} which holds exactly one child metatype with 
 * the given cardinality. The child is immutable.
 */
public class SingleLink extends Link implements Serializable {
        
        /**
         * An auto generated serial version uid.
         */
        private static final long serialVersionUID = 7941451155833904119L;

        /**
         * Must be non-null, since hasChild calls equals on it. Matching uses ModelNode.equals, so
         * another node with the same model, name and description also counts as this child.
         */
        private final ModelNode child;
        
        public SingleLink(ModelNode parent, ModelNode child, LinkCardinality cardinality) {
                super(LinkType.SINGLE, cardinality, parent);
                this.child = child;
         }
        
        /**
                 * Return the {@link ModelNode} that corresponds to this {@link Link} 
                 * child.
                 * 
                 * @return the child in this {@link Link}.
                 */
        public ModelNode getChild() {
                return child;
        }
        
        /**
         * Returns whether the child of this {@link Link} is equal to the specified 
         * {@link ModelNode}.
         * 
         * @param metaType the {@link ModelNode} to be compared with the child of this link.
         * @return whether this <code>Link</code> has the specified {@link ModelNode} as child.
         */
        @Override
        public boolean hasChild(ModelNode metaType) {
                return child.equals(metaType);
        }
        
        /**
         * Compares this link to another object. Objects are considered equal if and only if 
         * their parents, childs and cardinalities are equal.

         * @param object an <code>Object</code> to compare to.
         * @return <code>true</code> if and only if the objects are considered 
         *         equal.
         */
        @Override
        public boolean equals(Object object) {
                if (!(object instanceof SingleLink)) {
                        return false;
                }
                final SingleLink another = (SingleLink) object;
                // Cardinality is compared by identity. This agrees with hashCode because equal
                // links then share the same cardinality instance.
                return another.getParent().equals(getParent())
                        && another.getChild().equals(getChild())
                        && another.getCardinality() == getCardinality();
        }
        
        /**
         * Returns the hashcode of this Link, computed from its parent, child 
         * and cardinality.
         * 
         * @return the hash code value of this Link.
         * @see Object#hashCode
         */
        @Override
        public final int hashCode() {
                int hashCode = 101;
                // Same 101/13 folding as ModelNode. Parent and child hash through their models, so
                // both must already belong to a model.
                hashCode = hashCode * 13 + getParent().hashCode();
                hashCode = hashCode * 13 + getChild().hashCode();
                hashCode = hashCode * 13 + getCardinality().hashCode();
                return hashCode;
        }
        
        /**
         * Checks if the {@link Model} has the link ends defined by this link class.
         * 
         * @param model the Model which is checked for the ends of this link 
         */
        @Override
        protected void validateLinkEnds(Model model) throws ValidationException {
                // Ensure the parent belongs to the Model
                model.getValidMetaType(getParent().getName());
                // Ensure the child belongs to the Model
                model.getValidMetaType(getChild().getName());
        }
        /**
         * Validates the children of the specified data node to fulfill the cardinality of 
         * this link and, if requested, all the children to match the declarations of the 
         * child ModelNode.
         * 
         * @param data the data TreeNode which structure is to be checked 
         * @param recursive whether the children are to be validated as well
         * @return the number of children of the child's type in the data node 
         */
        @Override
        protected int validateDataNode(TreeNode data, boolean recursive) 
                        throws ValidationException {
                final ModelNode childMetaType = getChild();
                final TreeNodeIterator dataChildren = 
                        data.getIterator(childMetaType.getName());
                // Cardinality is checked before any child is descended into, so a count violation
                // is reported first.
                validateCardinality(data, dataChildren.getSize());
                if (recursive) {
                        while (dataChildren.hasNext()) {
                                childMetaType.validateForeward(dataChildren.getNext());
                        }
                }
                // The count is returned even when recursive is false. validateForeward sums these
                // counts to find children that no link accounts for.
                return dataChildren.getSize();
        }
}
