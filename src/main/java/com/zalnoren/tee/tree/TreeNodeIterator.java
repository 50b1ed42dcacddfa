package com.zalnoren.tee.tree;

import java.util.Vector;

/**
 * Represents a list of nodes that are returned by a node object.
 */
public class TreeNodeIterator
{
	/** content of the list **/
	private final Vector content;
	
	/** index of the current element **/
	private int current;
	

	/**
	 * Constructs new empty instance. 
	 */
	public TreeNodeIterator()
	{
		this.content = new Vector();
	}


	/**
	 * Tells if the current iterator has more elements to return.
	 * @return true if the iterator has more elements
	 */
	public boolean hasNext()
	{
		// Single pass with no reset, so walking again needs a fresh iterator.
		return this.current < this.content.size();
	}
	
	
	/**
	 * Returns the next element to return.
	 * @return next element to return
	 */	
	public TreeNode getNext()
	{
		// Calling past the end throws ArrayIndexOutOfBoundsException rather than returning null.
		return (TreeNode)this.content.elementAt( this.current++ );
	}
	
	
	/**
	 * Returns number of nodes to return from the current instance.
	 * @return number of nodes to return from the current instance
	 */
	public int getSize()
	{
		// The total count, not the number still to be returned.
		return this.content.size();
	}
	
	
	/**
	 * Returns all the node objects of the current object as an array.
	 * The size of the array will be equal to the size of the iterator.
	 * @return array of all node objects of the current object
	 */
	public TreeNode[] asArray()
	{
		TreeNode[] res = new TreeNode[ this.content.size() ];
		// Includes elements already returned by getNext; the current position has no effect here.
		this.content.copyInto( res );
		
		return res;
	}
	
	
	/**
	 * Internal method for adding objects to the collection.
	 * @param node object to add
	 */
	protected void add( TreeNode node )
	{
		this.content.addElement( node );
	}
}
