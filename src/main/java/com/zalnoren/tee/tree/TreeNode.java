package com.zalnoren.tee.tree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Represents a tree node for model. Instances of the class are immutable
 * once constructed but in the same time they allow changes through adding
 * and removing child nodes.
 */
public class TreeNode implements Serializable, Cloneable
{
    /**
	 * UID of the basic class
	 */
	private static final long serialVersionUID = -7093691810782265141L;
	
	/** node content */
	private final Object  content;

	/** name of the model */
	private final String modelName;

	/** chidren of the node */
	private transient Vector children;

	/** parent of the current node */
	private transient TreeNode  parent;
	
	
	/**
	 * Constructs new tree node.
	 * @param metaTypeName name of the object type
	 * @param content content of the node
	 */
	public TreeNode( String metaTypeName, Object content )
	{
		// Content and model name may be null. Null content makes getStringContent and the typed
		// getters throw NullPointerException, and it stops serialization.
		this.content = content;
		this.modelName = metaTypeName;
	}

	
	/**
	 * Constructs new tree node. One can think of the second constructor as of
	 * more convenient form of the first one.
	 * @param metaTypeName name of the object type
	 * @param content content of the node
	 * @param parent parent of the current node
	 * @see TreeNode#TreeNode(String, Object)
	 */
	public TreeNode( String metaTypeName, Object content, TreeNode parent )
	{
		this( metaTypeName, content );
		
		// Only the back link is set; the node is not added to the parent's children. It is
		// therefore not reachable through getChild or the iterators of the parent unless addChild
		// is also called.
		this.parent = parent;
	}
	
	
	/**
	 * Returns a pretty string representation of the current object. To reduce the verbosity
	 * the string will not show any child nodes. The model name and content are the only
	 * part of the content of the method.
	 * @return a pretty string representation of the current object
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Walks up through every ancestor, so the text grows with depth. For example, a node one
		// level below the root prints as "[r:A].[l:B]".
		return ( ( this.parent != null ) ? this.parent + "." : "" ) +
		           "[" + this.getContent() + ":" + this.getModelNodeName() + "]";
	}
	

	/**
	 * Returns name of the model associated with the current node
	 * @return name of the model
	 */
	public String getModelNodeName()
	{
		return this.modelName;
	}

	
	/**
	 * Returns the object content associated with the current node
	 * @return object content associated with the current node
	 */
	public Object getContent() 
	{
		return this.content;
	}
	
	
	
	/**
	 * Returns <code>Object.toString()</code> value of the node content.
	 * @return the string value of the stored content
	 */
	public String getStringContent()
	{
		return this.content.toString();
	}
	
	
	/**
	 * Shortcut method for returning a plain Java data type stored at the
	 * current node. This method can be used instead of the <code>getContent()</code>
	 * but the retruned value could be casted back to the equilivalent data type.
	 * @return content of the current node
	 * @throws ClassCastException if the stored content is not boolean
	 */
	public boolean getBooleanContent()
	{
		// Each typed getter casts to the exact wrapper class with no conversion. An Integer
		// content makes getLongContent throw ClassCastException, and null content throws
		// NullPointerException.
		return ((Boolean)this.content).booleanValue();
	}
	
	
	/**
	 * Shortcut method for returning a plain Java data type stored at the
	 * current node. This method can be used instead of the <code>getContent()</code>
	 * but the retruned value could be casted back to the equilivalent data type.
	 * @return content of the current node
	 * @throws ClassCastException if the stored content is not byte
	 */
	public byte getByteContent()
	{
		return ((Byte)this.content).byteValue();
	}
	
	
	/**
	 * Shortcut method for returning a plain Java data type stored at the
	 * current node. This method can be used instead of the <code>getContent()</code>
	 * but the retruned value could be casted back to the equilivalent data type.
	 * @return content of the current node
	 * @throws ClassCastException if the stored content is not short
	 */
	public short getShortContent()
	{
		return ((Short)this.content).shortValue();
	}
	
	
	/**
	 * Shortcut method for returning a plain Java data type stored at the
	 * current node. This method can be used instead of the <code>getContent()</code>
	 * but the retruned value could be casted back to the equilivalent data type.
	 * @return content of the current node
	 * @throws ClassCastException if the stored content is not char
	 */
	public char getCharContent()
	{
		return ((Character)this.content).charValue();
	}
	
	
	/**
	 * Shortcut method for returning a plain Java data type stored at the
	 * current node. This method can be used instead of the <code>getContent()</code>
	 * but the retruned value could be casted back to the equilivalent data type.
	 * @return content of the current node
	 * @throws ClassCastException if the stored content is not int
	 */
	public int getIntContent()
	{
		return ((Integer)this.content).intValue();
	}
	
	
	/**
	 * Shortcut method for returning a plain Java data type stored at the
	 * current node. This method can be used instead of the <code>getContent()</code>
	 * but the retruned value could be casted back to the equilivalent data type.
	 * @return content of the current node
	 * @throws ClassCastException if the stored content is not long
	 */
	public long getLongContent()
	{
		return ((Long)this.content).longValue();
	}
	
	
	/**
	 * Shortcut method for returning a plain Java data type stored at the
	 * current node. This method can be used instead of the <code>getContent()</code>
	 * but the retruned value could be casted back to the equilivalent data type.
	 * @return content of the current node
	 * @throws ClassCastException if the stored content is not float
	 */
	public float getFloatContent()
	{
		return ((Float)this.content).floatValue();
	}
	
	
	/**
	 * Shortcut method for returning a plain Java data type stored at the
	 * current node. This method can be used instead of the <code>getContent()</code>
	 * but the retruned value could be casted back to the equilivalent data type.
	 * @return content of the current node
	 * @throws ClassCastException if the stored content is not double
	 */
	public double getDoubleContent()
	{
		return ((Double)this.content).doubleValue();
	}
	
	
	/**
	 * Returns the current parent of the node object.
	 * @return parent of the current node
	 */
	public TreeNode getParent()
	{
		return this.parent;
	}

	
	/**
	 * Add new child to the current node object and make the current node its parent.
	 * @param child new node to be added to the tree node
	 */
	public void addChild( TreeNode child )
	{
		if ( child == null )
		{
			throw new NullPointerException( "Child is null" );
		}
		
		// The list is created on the first child only, so a leaf keeps children null and getSize
		// reports 0 for it.
		this.children = ( this.children == null ) ? new Vector( 1 ) : this.children;
		this.children.addElement( child );
		// The child is not removed from a previous parent's list; only its parent link moves here.
		// Adding it twice, or under two nodes, leaves it listed in both places.
		child.parent = this;
	}

	
	/**
	 * Remove the specified child node that is currently associated with
	 * the node object.
	 * @param index position of the node to remove
	 * @return the removed node or null if none node is associated at the
	 * specified position
	 */
	public TreeNode removeChild( int index )
	{
		if ( this.children == null )
		{
			return null;
		}
		
		// An out-of-range index returns null instead of throwing, the same as getChild.
		if ( index < 0 || index >= this.children.size() )
		{
			return null;
		}
		
		TreeNode removed = getChild( index );
		
		this.children.removeElementAt( index );
		
		// The parent link is cleared so getParent and toString of the detached node no longer
		// reach the old tree.
		removed.parent = null;
		
		return removed;
	}
	

	/**
	 * Returns child node of the current instance located at the specified
	 * index. The index is started from zero.
	 * @param index index of the child to return
	 * @return child node of the current instance
	 */
	public TreeNode getChild( int index )
	{
		if ( this.children == null || 
		     index < 0 ||
		     index >= this.children.size() )
		{
			return null;
		}
		
		return (TreeNode)this.children.elementAt( index );
	}
	
	
	/**
	 * Returns first node object that is child of the current node and have
	 * specified model name. Note that this node may not be the first among
	 * the children of the current node.
	 * @param metaTypeName name of the type which to be searched for
	 * @param foreward true if the search has to start from the first element in the list
	 * @return first node if coincide the specified name among the current children or null
	 */
	public TreeNode getFirstChild( String metaTypeName, boolean foreward )
	{
		if ( metaTypeName == null )
		{
			throw new IllegalArgumentException( "Can't search for an empty meta type name" );
		}
		
		TreeNode child = null;
		// With foreward false the scan starts from the last child, so it returns the last match
		// rather than the first.
		if ( foreward )
		{
			for ( int i=0; i<getSize(); i++ )
			{
				child = getChild( i );
				// Compared as metaTypeName.equals(...), so children with a null model name are
				// skipped.
				if ( metaTypeName.equals( child.getModelNodeName() ) )
				{
					return child;
				}
			}
		}
		else
		{
			for ( int i=getSize()-1; i>=0; i-- )
			{
				child = getChild( i );
				if ( metaTypeName.equals( child.getModelNodeName() ) )
				{
					return child;
				}
			}
		}
		
		return null;
	}
	
		
	/**
	 * Returns iterator through all the child nodes of the current node
	 * instance which are in the same order as they were added.
	 * @return iterator through all the child nodes of the current node
	 */
	public TreeNodeIterator getIterator() 
	{
		return getIteratorHelper( null );
	}

	
	/**
	 * Returns iterator through the child nodes of the current node
	 * that have the specified model name. The order of the elements
	 * will remain as they are stored among the children list.
	 * @param metaTypeName name to filter the nodes
	 * @return iterator through the matching child nodes
	 */
	public TreeNodeIterator getIterator( String metaTypeName )
	{
		return getIteratorHelper( metaTypeName );
	}


	/**
	 * Tells if the current node do have any chilren.
	 * @return true if the node has any child nodes
	 */
	public boolean hasChildren()
	{
		return getSize() > 0;
	}
	
	
	/**
	 * Returns the number of children of the current node.
	 * @return the number of children of the current node
	 */
	public int getSize()
	{
		return ( this.children != null ) ? this.children.size() : 0;
	}
	
	
	/**
	 * Constructs a clone instance which is a deep copy of the current instance.
	 * @return clone instance which is a deep copy of the current instance
	 * @throws CloneNotSupportedException if cloning of a child node is not supported
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies content, modelName and parent by reference. Content is therefore
		// shared, and the copy keeps the original's parent without being in that parent's children
		// list.
		TreeNode res = (TreeNode)super.clone();
		// Cleared so that addChild builds a fresh vector. Otherwise the clone would append into
		// the vector it shares with this node.
		res.children = null;
		
		TreeNodeIterator iter = getIteratorHelper( null );
		while ( iter.hasNext() )
		{	
		    //recursive deep copy
			res.addChild( (TreeNode)iter.getNext().clone() );
		}
		
		return res;
	}
	

	
	private TreeNodeIterator getIteratorHelper( String metaTypeName )
	{
		// The iterator holds a snapshot of the children taken now, so later addChild or
		// removeChild calls do not affect it.
		TreeNodeIterator iterator = new TreeNodeIterator();
		
		if ( metaTypeName != null )
		{
			for ( int i=0; i<getSize(); i++ )
			{
				TreeNode child = (TreeNode)this.children.elementAt( i );
				// Unlike getFirstChild, a child with a null model name throws NullPointerException
				// here when filtering by name.
				if ( child.getModelNodeName().equals( metaTypeName ) )
				{
					iterator.add( child );
				}
			}
		}
		else
		{
			for ( int i=0; i<getSize(); i++ )
			{	
				iterator.add( (TreeNode)this.children.elementAt( i ) );
			}
		}
		
		return iterator;
	}
	
	
	private void writeObject( ObjectOutputStream os )
	    throws IOException
    {
		Object data = getContent();
		// Checked first so that a node with null or non-serializable content fails with
		// IllegalStateException before anything is written.
		if ( !( data instanceof Serializable ) )
		{
			throw new IllegalStateException( "Content is not serializable" );
		}
		 
		// Writes only content and modelName, because children and parent are transient. The parent
		// is never written, so a written subtree does not pull in its ancestors.
		os.defaultWriteObject();
		 
		// Child count first, then each child in order, exactly as readObject reads them back.
		os.writeInt( getSize() );
		TreeNodeIterator iter = getIteratorHelper( null );
		while ( iter.hasNext() )
		{
			os.writeObject( iter.getNext() );
		}
    }
	
	
	private void readObject( ObjectInputStream is )
	    throws IOException, ClassNotFoundException
    {
	    // Must mirror writeObject: fields, then child count, then that many children. The node
	    // being read keeps a null parent until its own parent's readObject adds it.
	    is.defaultReadObject();
	    int size = is.readInt();
	    while ( size > 0 )
	    {
	    	//recursive reading to unfold all
	    	TreeNode child = (TreeNode)is.readObject();
	    	// addChild restores the transient parent link. Recursion depth follows tree depth.
	    	addChild( child );
	    	size--;
	    }
    }
}
