package com.zalnoren.tee.tree.model;

import com.zalnoren.tee.tree.TreeNode;

import java.io.Serializable;
import java.util.Hashtable;

public class Model implements Serializable {
        /** @serial */ private static final long serialVersionUID = 652378793570345279L;

        /**
         * Maps ModelNode names to nodes; each name appears once.
         */
        private final Hashtable nodes;
        private final String name;

	/**
	 * Creates an empty model with the given <code>name</code>.
	 * 
	 * @param name Name of the model.
	 */
	public Model(String name) {
            this.nodes = new Hashtable();
            this.name = name;
	}
	
	public String toString() {
            return "Model[ " + this.name + " ]";
	}
	
	/**
	 * Returns the name of this model.
	 * 
	 * @return Model's name
	 */
	public String getName() {
            return this.name;
	}
	
	/**
	 * Adds a {@link ModelNode} to the model. All newly added MetaTypes are
	 * first checked for duplication: if a {@link ModelNode} with the same name
	 * has already added, the method throws an
	 * <code>IllegalArgumentException</code>.
	 * 
	 * @param mlNode <code>ModelNode</code> instance to be added.
	 */
	public void addMetaType(ModelNode mlNode) {
            // A duplicate name throws before the node is registered or gets its model set.
            String name = mlNode.getName();
            if(this.nodes.get(name) != null) {
		throw new IllegalArgumentException
			("Already have MetaType with name " + name);
            }
		
            this.nodes.put(name, mlNode);
            mlNode.setModel(this);
	}
	
	/**
	 * Returns the registered {@link ModelNode} with the provided
	 * <code>name</code> from the {@link Model Model's} nodes
	 * <code>Hashtable</code>.
	 * 
	 * @param name The name of the required <code>ModelNode</code>.
	 */
	public ModelNode getMetaType(String name) {
            return (ModelNode)this.nodes.get(name);
	}
	
	/**
	 * Validates the ends of the newly added link and adds the link to the
	 * parent MetaType if the validation is successful.
	 * 
	 * @param link The new <code>Link</code> to be added to the model.
	 */
	public void addLink(Link link) throws ValidationException {
            // Ends are checked first, so a link naming an unknown node is never added to its
            // parent.
            link.validateLinkEnds(this);
            link.getParent().addLink(link);
	}
	
        public void validateTree(final TreeNode root)
            throws ValidationException {
            // The root's node name must be registered, otherwise ValidationException.
            getValidMetaType(root.getModelNodeName()).validateForeward(root);
        }
        
	public TreeNode createTreeNode(final String metaTypeName,
			final Object content, final TreeNode parent)
			throws ValidationException {
		return createDataNode(getValidMetaType(metaTypeName), content, parent);
	}
	
	public TreeNode createTreeNodeFromString(final String metaTypeName,
			final String strContent, final TreeNode parent)
			throws Exception {
		// Null or empty text yields the default content; failures in the content's String
		// constructor propagate as Exception.
		final ModelNode metaType = getValidMetaType(metaTypeName);
		final Content content = metaType.getContent();
		return createDataNode(metaType, content.createFromString(strContent),
				parent);
	}

	private static TreeNode createDataNode(final ModelNode metaType,
			final Object content, final TreeNode parent)
			throws ValidationException {
		// Null content falls back to the default, which may also be null.
		final TreeNode node = new TreeNode(metaType.getName(),
				(content != null ? content : metaType.getContent()
						.getDefaultContent()), parent);
		// The node is attached before validateBackward runs; if validation throws, it stays
		// attached.
		if (parent != null) {
			parent.addChild(node);
		}
		metaType.validateBackward(node);
		return node;
	}

	/**
	 * Throws instead of returning null, so callers can use the result directly.
	 */
	ModelNode getValidMetaType(final String metaTypeName)
			throws ValidationException {
		final ModelNode metaType = getMetaType(metaTypeName);
		if (metaType == null) {
			throw new ValidationException("Can't find metatype \""
					+ metaTypeName + "\"");
		}
		return metaType;
	}
} // end class
