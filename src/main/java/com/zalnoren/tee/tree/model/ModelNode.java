package com.zalnoren.tee.tree.model;

import com.zalnoren.tee.tree.TreeNode;

import java.io.Serializable;
import java.util.Vector;

/**
         * Class ModelNode is a node from the {@link Model}'s metadata. This is a 
         * composite class which has a {@link Content} and addition related information such: 
         * name, description, links to the children. The node doesn't own any data itself but 
         * describes the allowed structure for a set of {@link TreeNode}s. 
         * This is very similar with objects and classes from the OOP.
         */
/*
 * This class is not thread safe. If we want ModelNodes to be used by multiple threads 
 * they can be synchronized using external mechanisms.
 */
public class ModelNode implements Serializable {
        
        /**
                 * An auto generated serial version uid for this class.
                 */
        private static final long serialVersionUID = 6232729335913820735L;
        
        private final String name;
        private final String description;
        private final Content content;
        /**
         * Stays null until setModel is called, so equals and hashCode, which read the model,
         * cannot be used before the node has been given a model.
         */
        private Model model;
        /**
         * Created on the first addLink; null means no links, and every reader treats it as zero
         * links.
         */
        private Vector links;
        
        public ModelNode(String name, String description, Content content) {
                this.name = name;
                this.description = description;
                this.content = content;
         }
        
        @Override
        public String toString() {
                return "ModelNode[ name=\"" + getName() + '"' 
                        + ", content=" + getContent() + " ]";
        }
        
        
        /**
                 * Returns a name which identifies this metatype. 
                 * The name should be unique in one {@link Model}.
                 * 
                 * @return the name of the ModelNode metadata node.
                 */
        public String getName() {
                return name;
        }
        
        /**
                 * Returns a textual information about metatype. This is additional information which
                 * is helpful for the user but is not available for the metadata validation.
                 * @return The description of the current metadata.
                 */
        public String getDescription() {
                return description;
        }
        
        /**
                 * Returns the {@link Content} of this ModelNode. The {@link Content} describes 
                 * what kind of data have which {@link TreeNode}s with this content. 
                 * 
                 * @return the Content which describes the data for the {@link TreeNode}s
                 *         with this ModelNode, or <code>null</code> if there is none.
                 */
        public Content getContent() {
                return content;
        }
        
        /**
                 * Returns a {@link Model} to which this metadata node belongs.
                 * 
                 * @return the Model.
                 */
        public Model getModel() {
                return model;
        }
        
        
        
        /**
                 * Returns a link at the specified position. Since the position can change 
                 * after a {@link Link} is added or removed this method should be used only in 
                 * a way to iterate over all links.
                 * 
                 * @param index the position of the link
                 * @return the link, or <code>null</code> if this node has no links.
                 * @see #getNumLinks()
                 */
        public Link getLink(int index) {
                // With no links this returns null for any index. Otherwise an index outside
                // 0..getNumLinks()-1 throws ArrayIndexOutOfBoundsException.
                return (Link)(links != null ? links.elementAt(index) : null);
        }

        /**
                 * Returns the first {@link Link} of this node which has the given 
                 * metatype as a child, or <code>null</code> if there is no such link.
                 */
        public Link getLink(ModelNode child) {
                Link link = null;
                // The bound is 0 while links is null, so the body never touches a null Vector.
                // Links are searched in insertion order and the first match wins.
                for (int i = 0; i < getNumLinks(); i++) {
                        link = (Link)links.elementAt(i);
                        if (link.hasChild(child)) {
                                return link;
                        }
                }
                return null;
        }
        
        public boolean hasLink(Link link) {
                if (links == null) {
                        return false;
                }
                for (int i = 0; i < links.size(); i++) {
                        // Matching uses the stored link's equals, so an equal but distinct Link
                        // instance counts as present.
                        if (links.elementAt(i).equals(link)) {
                                return true;
                        }
                }
                return false;
        }

        /**
                 * Returns the number of links which this metadata node has. 
                 * 
                 * @return the number of links contained in this metadata node.
                 */
        public int getNumLinks() {
                return links != null ? links.size() : 0;
        }


        /**
                 * Compares this ModelNode to an <code>object</code>. Two metatypes 
                 * are equal if they have models, names and descriptions which are equal. 
                 * 
                 * @param object an <code>Object</code> to compare to.
                 * @return <code>true</code> if and only if the objects are considered 
                 *         equal.
                 */
        @Override
        public boolean equals(Object object) {
                if (!(object instanceof ModelNode)) {
                        return false;
                }
                final ModelNode another = (ModelNode) object;
                // Content and links are not compared. Model, name and description must all be
                // non-null, or this throws NullPointerException.
                return another.getModel().equals(getModel())
                        && another.getName().equals(getName())
                        && another.getDescription().equals(getDescription());
         }

        /**
                 * Returns a hashcode for this metadata node, computed from its model, 
                 * name and description.
                 * 
                 * @return a hash code value for this ModelNode. 
                 * @see Object#hashCode                 
                 */
        @Override
        public final int hashCode() {
                // Folds the three hashes as ((101*13 + m)*13 + n)*13 + d, with int overflow
                // wrapping. With all three hashes 0 the result is 221897.
                int hashCode = 101;
                hashCode = hashCode * 13 + getModel().hashCode();
                hashCode = hashCode * 13 + getName().hashCode();
                hashCode = hashCode * 13 + getDescription().hashCode();
                return hashCode;
        }
        
        void setModel(Model m) {
                model = m;
        }
        
        void addLink(Link link) {
                // The Vector is created before the duplicate check, so a rejected link can leave
                // an empty Vector; getNumLinks still reports 0.
                if (links == null) {
                        links = new Vector();
                }
                // Adding a link equal to an already added one is not allowed.
                if (hasLink(link)) {
                        throw new IllegalArgumentException("Alreay have a link " + link);
                }
                links.addElement(link);
        }
        
        void removeLink(Link link) {
                if (links != null) {
                        // Removes only the first equal element. addLink rejects duplicates, so
                        // there is at most one; an absent link is ignored.
                        links.removeElement(link);
                }
        }
        
        /**
                 * Validates the specified data tree to correspond with the 
                 * content and links under this metatype.
                 * 
                 * The method checks only the foreward links direction.
                 * 
                 * @param data the DataTreeNode that is to be checked for compliance with the 
                 *         current model (and content).
                 * @throws ValidationException if the data doesn't comply.
                 */
        void validateForeward(TreeNode data) throws ValidationException {
                // Content is checked first. Each link then reports how many children of its child
                // type the data node has. For example, 3 children of which the links account for 2
                // fails below.
                validateContent(data);
                int numValidatedChildren = 0;
                for (int i = 0; i < getNumLinks(); i++) {
                        numValidatedChildren += 
                                getLink(i).validateDataNode(data, true);
                }
                if (numValidatedChildren != data.getSize()) {
                        throw new ValidationException(data + " has children that do not belong ot any link of " + this);
                }
        }

        /**
         * Validates the specified data TreeNode to correspond with the 
         * content and the link which references this metatype from the parent's metatype. 
         * Note that this is something like the oposite of {@link #validateForeward(TreeNode)}.
         * <p/>
         * The backward checks are done only if the data has a parent.
         * 
         * @param data the DataTreeNode that is to be checked for compliance with the 
         *         current model (and content).
         * @throws ValidationException if the data doesn't comply.
         */
        void validateBackward(TreeNode data) throws ValidationException {
                validateContent(data);
                final TreeNode dataParent = data.getParent();
                if (dataParent != null) {
                        final ModelNode metaTypeParent = 
                                getModel().getValidMetaType(dataParent.getModelNodeName());
                        Link link = null;
                        // Checks if there is link from parent ModelNode to this ModelNode
                        for (int i = 0; i < metaTypeParent.getNumLinks(); i++) {
                                link = metaTypeParent.getLink(i);
                                if (link.hasChild(this)) {
                                        // Only the first link of the parent's metatype that has
                                        // this node as child is checked. It runs non-recursively,
                                        // so only the parent's cardinality for this type is
                                        // verified, not the siblings' subtrees.
                                        link.validateDataNode(dataParent, false);
                                        return;
                                }
                        }
                        // Reached when no link of the parent's metatype names this metatype as a
                        // child.
                        throw new ValidationException(dataParent + " can't have children of type " 
                                        + getName());
                }
        }

        private void validateContent(TreeNode data) throws ValidationException {
                final Content content = getContent();
                if (content == null) {
                        // Without a Content any data content is accepted.
                        return;
                }
                try {
                        content.validate(data.getContent());
                } catch (ValidationException exc) {
                        // The wrapped exception is not chained; only its toString text and the
                        // data node reach the new message.
                        throw new ValidationException(data + " has invalid content: " + exc);
                }
        }
        
        
}
