package com.zalnoren.tee.tree;

import java.io.Serializable;
import java.util.Vector;

/**
 * List of tree objects which are associated with the same or may be different
 * models.
 */
public class TreeList implements Serializable, Cloneable
{
    /** UID of the class **/
    private static final long serialVersionUID = 2407972058894876446L;

    /** message **/
    private static final String IAE_NULL = "Can't get by null";

    /** 'inernal' list containing all the associated tree roots **/
    private Vector list;


    /**
     * Constructs new empty list of trees.
     */
    public TreeList()
    {
        this.list = new Vector();
    }


    /**
     * Returns a pretty string representation of the current object.
     * @return a pretty string representation of the current object
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "TreeList[ size=" + getSize() + " ]";
    }


    /**
     * Add new tree object to the list.
     * @param tree object to add to the list
     */
    public void add( Tree tree )
    {
        // Null is accepted here, but getFirst, getSublist, equals, hashCode and clone then throw
        // NullPointerException when they reach it.
        this.list.addElement( tree );
    }


    /**
     * Returns the tree object located at the specified index of the list.
     * Indexes start from zero and are restricted within the current size of
     * the list.
     * @param index index of the object to get
     * @return the tree object located at the specified index of the list
     * @throws ArrayIndexOutOfBoundsException if the index is outside of allowed boundaries
     */
    public Tree get( int index )
    {
        // An index outside 0..getSize()-1 throws ArrayIndexOutOfBoundsException from the Vector.
        return (Tree)this.list.elementAt( index );
    }


    /**
     * Returns first tree which is associated with a model of the
     * specified name. If no such element exist in the list then null object
     * will be returned instead. This will be the 'first' tree in the list
     * which satisfy the rule and the index of this object is unknown.
     * @param modelName name of the tree model to reference
     * @return first tree object associated with the specified model
     * @throws IllegalArgumentException if name is null
     */
    public Tree getFirst( String modelName )
    {
        if ( modelName == null )
        {
            throw new IllegalArgumentException( IAE_NULL );
        }

        Tree result = null;
        for ( int i=0; i<getSize(); i++ )
        {
            result = getIfMatched( i, modelName );
            if ( result != null )
            {
                return result;
            }
        }

        return null;
    }


    /**
     * Returns a new list object which contains the current tree elements
     * that are assiociated with the specified name of tree model.
     * @param modelName name of the tree model to reference
     * @return a new list object which contains the current tree elements
     * @throws IllegalArgumentException if name is null
     */
    public TreeList getSublist( String modelName )
    {
        if ( modelName == null )
        {
            throw new IllegalArgumentException( IAE_NULL );
        }

        // The new list holds the same Tree instances, not copies, and is empty when nothing
        // matches.
        TreeList res = new TreeList();
        Tree result = null;
        for ( int i=0; i<getSize(); i++ )
        {
            result = getIfMatched( i, modelName );
            if ( result != null )
            {
                res.add( result );
            }
        }

        return res;
    }


    /**
     * Remove the tree object at the specified index from the list. All other
     * elements which are located after the specified position will be moved
     * one step to the beginning of the list.
     * @param index index of the object to remove
     * @return the removed object
     * @throws ArrayIndexOutOfBoundsException if the index is outside of allowed boundaries
     */
    public Tree remove( int index )
    {
        Tree res = (Tree)this.list.elementAt( index );
        this.list.removeElementAt( index );
        return res;
    }


    /**
     * Removes the specific tree object from the list.
     * @param tree tree object to remove from the list
     * @return true if the object was found and was removed
     */
    public boolean remove( Tree tree )
    {
        // Tree does not override equals, so this removes the first entry that is the same
        // instance, not one with equal content.
        return this.list.removeElement( tree );
    }


    /**
     * Tells the number of tree items associated with the current object.
     * @return size of the list
     */
    public int getSize()
    {
        return this.list.size();
    }


    /**
     * Two lists are considered as equal if and only if they have the same size
     * and equal trees at each position.
     * @param object object to compare with
     * @return true if and only if each tree of both lists are considered as equal
     */
    public boolean equals( Object object )
    {
        if ( object == null )
        {
            return false;
        }
        // Also accepts subclasses of TreeList.
        if ( !TreeList.class.isAssignableFrom( object.getClass() ) )
        {
            return false;
        }

        TreeList list = (TreeList)object;

        if ( list.getSize() != getSize() )
        {
            return false;
        }
        for ( int i=0; i<getSize(); i++ )
        {
            // Tree compares by identity, so two lists are equal only when they hold the same Tree
            // instances in the same order. A clone is therefore not equal to its source.
            if ( !list.get( i ).equals( this.get( i ) ) )
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Returns the hash code of the object.
     * @return hash code of the object
     */
    public final int hashCode()
    {
        // Starts from 101*13 + size, then folds in each tree as hash*13 + tree.hashCode(); an
        // empty list gives 1313. Overflow wraps silently, and tree hashes are identity-based,
        // matching equals.
        int hashCode = 101;
        hashCode = hashCode*13 + getSize();
        for ( int i=0; i<getSize(); i++ )
        {
            hashCode = hashCode*13 + this.get( i ).hashCode();
        }
        return hashCode;
    }


    /**
     * Create a shallow-deep copy clone of the instance. This method creates a new object and copies every
     * data entry of this instance applying clone operation on each contained node object.
     * @return a shallow-deep copy clone of the instance
     * @throws CloneNotSupportedException if cloning is not supported by any of the object graph node objects
     */
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies the reference to the same Vector, so the vector is replaced before
        // adding. Otherwise the copies would be appended to this list's own vector.
        TreeList result = (TreeList)super.clone();
        result.list = new Vector();

        for( int i = 0; i < getSize(); i++ )
        {
        	result.add( (Tree) this.get( i ).clone() );
        }

        return result;
    }


    /**
     * Examine the tree as the specified index. If it matches the given name the
     * return it. Otherwise return null.
     * @param index index of the content
     * @param modelName name of the model to match
     * @return tree at specified index if it matches the given model name
     */
    private Tree getIfMatched( int index, String modelName )
    {
        Tree result = this.get( index );
        // Compared as modelName.equals(name), so a tree with a null model name never matches and
        // does not throw.
        return ( modelName.equals( result.getModelName() ) ? result : null );
    }
}
