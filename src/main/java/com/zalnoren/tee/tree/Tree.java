package com.zalnoren.tee.tree;

import java.io.Serializable;

/**
 * Represents a single object tree that is associated with a model.
 */
public class Tree implements Serializable, Cloneable
{
	private static final long serialVersionUID = 2012229246587236798L;
	
	
	/** name of the model **/
	private final String modelName;

	/** root of the tree node instance **/
	private final TreeNode root;
	
	
	/**
	 * Constructs new tree with the given model name and tree root.
	 * @param modelName name of the tree model
	 * @param root root node of the tree
	 */
	public Tree( String modelName, TreeNode root )
	{
		// Neither argument is checked. A null root is accepted but makes clone throw
		// NullPointerException.
		this.modelName = modelName;
		this.root = root;
	}
	
	
	/**
	 * Returns a pretty string representation of the current object.
	 * @return a pretty string representation of the current object
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "Tree[ model=\"" + modelName + '"' +
					 ", root=" + root + ']';
	}
	
	
	/**
	 * Retruns the name of the model assigned with the object.
	 * @return name of the model assigned with the object
	 */
	public String getModelName()
	{
		return this.modelName;
	}
	
	
	/**
	 * Returns the root node of the tree.
	 * @return root node of the tree
	 */
	public TreeNode getRoot()
	{
		return this.root;
	}


	/**
	 * Create a shallow-deep copy clone of the instance. This method creates a new object and copies every
	 * data entry of this instance applying clone operation on each contained node object.
	 * @return a shallow-deep copy clone of the instance
	 * @throws CloneNotSupportedException if cloning is not supported by any of the object graph node objects
	 */
	public Object clone() throws CloneNotSupportedException {
		// Builds a plain Tree instead of calling super.clone, so a subclass clones into a Tree.
		// The model name is shared, the node structure is copied by TreeNode.clone, and node
		// contents stay shared.
		return new Tree( this.getModelName(), (TreeNode) this.root.clone() );
	}
}
