package com.zalnoren.tee.tfw.runner.log;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Vector;

/**
 * Represent a class of verbosity of information which can be presented by a
 * test case. It is just an interpreation for a set of default predefined values but
 * the range of values is limited to the predefined values.
 */
public class Level implements Serializable
{
    /** UID of this version of the class **/
    private static final long serialVersionUID = -7335285070300940361L;

    /** Default class of undetermined state, also used for debug information **/
    public static final Level NONE = new Level( "None", "The test or test case have indetermined state. " +
    		"They executed without explicitly logging Error or Failed, but in the same time " +
    		"no Passed was explicitly logged either. " +
    		"When this level is associated with a log it means that this log contains " +
    		"debug information ment for the human user and is ignored by any processing utilities.",
            new byte[] {00, 00, -1}, true, true );

    /** Default class of information, denotes general note, comments, warnings, etc... **/
    public static final Level NOTE = new Level( "Note", "Just a note (comment, note).",
            new byte[] {64, 64, -1}, false, true );

    /** Denotes a non-critical warning of wrong behaviour of some part of the target **/
    public static final Level WARN = new Level( "Warn", "A non-critical error was detected by the test case. " +
    		"This means that the test case has found a way to continue more or less normally.",
            new byte[] {-1, -128, 00}, false, true );

    /** Default class of no test execution, denotes skipped test/test case **/
    public static final Level SKIPPED = new Level( "Skipped", "The test or test case was not executed because it " +
    		"was switched off by the user or  because the target could not be prepared for the execution. " +
    		"This level does not imply none of the other levels.",
            new byte[] {-128, -128, -128}, true, true );

    /** Default class of success, denotes success for the current test/test case **/
    public static final Level PASSED = new Level( "Passed", "The test or test case has been successfully executed " +
    		"and all tested conditions of the target were met.",
            new byte[] {00, -128, 00}, true, true );

    /** Default class of lose, denotes failure of the current test/test case **/
    public static final Level FAILED = new Level( "Failed", "The test or test case has been successfully executed " +
    		"but some of the conditions of the target were not met as expected.",
            new byte[] {-1, 00, 00}, true, true );

    /** Default class of not assigned error, denotes a critical crash **/
    public static final Level ERROR = new Level( "Error", "An unexpected crash has occurred during the execution " +
    		"of the test/test case. Additionally this level implies the " + Level.FAILED + " level.",
            new byte[] {-128, 00, -128}, true, true );


    /** Default levels **/
    private static final Level[] VALUES;

    /** ordinal of the next instance **/
    private static int nextOrdinal;

    /** get a unique ordinal of the current instance **/
    private final int ordinal = nextOrdinal++;

    /** label of the level **/
    private transient String name;

    /** description of the level semantics **/
    private transient String description;

    /** color that is default for the level **/
    private transient byte[] color;

    /** true if the level is default **/
    private transient boolean defLevel;

    /** true if the level can be assigned to a Log object **/
    private transient boolean loggableLevel;


    /**
     * Constructs new level with given label and description. The label and
     * the description should be locale-sensitive values.
     * @param name label of the level
     * @param description description of the level's semantics
     */
    protected Level( String name, String description, byte[] color, boolean loggable )
    {
        // The name is checked before anything is stored. A null or empty name fails with
        // IllegalArgumentException, while a null description is accepted.
        if ( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "Null or empty name" );
        }

        this.name = name;
        this.description = description;
        // The color must be exactly three bytes, read as unsigned RGB. For example, {-1, -128, 0}
        // is (255, 128, 0) once each byte is masked with 0xFF.
        if ( color == null || color.length != 3 )
        {
            throw new IllegalArgumentException( "Color have length of 3 to be a valid RGB triplet" );
        }
        // Copied so that later changes to the caller's array do not affect this level.
        // LevelExt.MATCH relies on this when it passes in PASSED's color array.
        this.color = new byte[3];
        System.arraycopy( color, 0, this.color, 0, this.color.length );

        // defLevel stays false on this path, so levels made only through this constructor, such as
        // subclass levels, are never default.
        this.loggableLevel = loggable;
    }

    /**
     * create a default entry
     */
    private Level( String name, String description, byte[] color, boolean dflt, boolean loggable )
    {
        this( name, description, color, loggable );

        this.defLevel = dflt;
    }

    /**
     * Maps a deserialized instance onto the matching predefined level.
     * @see com.zalnoren.tee.tfw.runner.log.Level#getOrdinal()
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Only the ordinal is serialized, since every other field is transient. The stream copy is
        // swapped for the constant with the same ordinal, which restores name, color and flags and
        // keeps identity-based equals working after a round trip.
        return VALUES[ordinal];
    }

    /**
     * Returns a string representation of this object, which is the name
     * of the level.
     * @return string representation of the current object
     */
    public final String toString()
    {
        return name;
    }


    /**
     * Returns the label of the current level.
     * @return label of the current level
     */
    public final String getName()
    {
        return name;
    }


    /**
     * Returns a description of the current level.
     * @return description of the current level
     */
    public final String getDescription()
    {
        return description;
    }


    /**
     * Returns the default color associated with the current class object. It is
     * returned in the form of RGB triplet with values 0..255 per component:
     * (RR, GG, BB).
     * @return (RR, GG, BB) color triplet with values 0..255
     */
    public final byte[] getColor()
    {
        // Returns the internal array itself, so writing into it changes this level's color for
        // every holder of the level.
        return color;
    }


    /**
     * Tells if the level has declared as one of the default levels. These levels
     * are available trough the static <code>defaults()</code> call.
     * @return true if the level is one of the default levels of the implementation
     */
    public final boolean isDefault()
    {
        return defLevel;
    }


    /**
     * Will return true if the current level can be assigned to a Log object.
     * @return true if the current level can be assigned to a Log object
     */
    public final boolean isLoggable()
    {
        return loggableLevel;
    }


    /**
     * Returns unique ordinal number of associated with the current level.
     * @return unique ordinal number of associated with the current level
     */
    public int getOrdinal()
    {
        return ordinal;
    }


    /**
     * Compares two instances of this class to determine if they represent the same
     * level value.
     * @param other other class instance
     * @return true if the two instances represent the same level value
     */
    public final boolean equals( Object other )
    {
        // Identity comparison: two levels are equal only when they are the same instance, which
        // readResolve ensures for deserialized defaults.
        return super.equals( other );
    }


    /**
     * Returns hash code value of the current object. It will be valid
     * for the lifetime of this instance.
     * @return hash code value of the current object
     * @see #equals(Object)
     */
    public final int hashCode()
    {
        return super.hashCode();
    }


    /**
     * Returns an array containing all the available default levels.
     * @return array containing the default values
     * @see #isDefault()
     */
    public static final Level[] defaults()
    {
        // Cloned so callers cannot reorder or replace entries of VALUES; the Level instances
        // themselves are shared.
        return VALUES.clone();
    }


    /**
     * Checks whether the parameter contains entries for <b>all</b>
     * default values. If any of the default values is missing in the array
     * the method will return false.
     * @param list list to check for standard defined levels
     * @return true if at least the default values are included
     */
    public static final boolean hasDefaults( Level list[] )
    {
        // Matching is by identity. An empty list returns false, a null list throws
        // NullPointerException, and extra or repeated entries are allowed.
        for ( int i=0; i<VALUES.length; i++ )
        {
            int j = 0;
            for ( ; j<list.length; j++ )
            {
                if ( VALUES[i] == list[j] )
                {
                    break;
                }
            }

            // Reached with j equal to list.length when the inner loop found no match.
            if ( j<list.length && VALUES[i]==list[j] )
            {
                continue;
            }

            return false;
        }

        return true;
    }


    /**
     * Compare the elements of the list and test each element of each
     * other element of the list to check if it is duplicate.
     * @param list list to test for duplicate entries
     * @return true if the list have duplicate entries
     */
    public static final boolean hasDuplicates( Level[] list )
    {
        // contains relies on equals, which is identity here. Two distinct instances with the same
        // name are not duplicates, but two null entries are. An empty list returns false.
        Vector vec = new Vector( list.length );

        for ( int i=0; i<list.length; i++ )
        {
            Level level = list[i];
            if ( vec.contains( level ) )
            {
                return true;
            }
            vec.addElement( level );
        }

        return false;
    }


    /**
     * Compare two level objects and return true if the first one
     * is <i>higher</i> level than the second that in this case will mean
     * "more negative", assuming that PASSED<FAILED<ERROR and so on...
     * Parameters are supposed to be default levels.
     * @param defaultA first defaul level
     * @param defaultB second default level
     * @return true if first is higher level than the second
     * @throws IllegalArgumentException in the case when any of the arguments is
     * not default level
     */
    public static final boolean compareDefaultLevels( Level defaultA, Level defaultB )
    {
        // A null argument throws NullPointerException here rather than IllegalArgumentException.
        if ( !defaultA.isDefault() || !defaultB.isDefault() )
        {
            throw new IllegalArgumentException( "Comparisons work only for default levels" );
        }
        // Strict comparison on declaration order. compareDefaultLevels(ERROR, PASSED) is true (6 >
        // 4), equal levels give false, and NONE ranks below every other default.
        return ( defaultA.ordinal > defaultB.ordinal );
    }


    static
    {
        VALUES = new Level[]
        {
  		    NONE,
            NOTE,
            WARN,
            SKIPPED,
            PASSED,
            FAILED,
            ERROR
        };

        // Levels built after this point, including every LevelExt constant, count from 0 again.
        // Their Level ordinal therefore repeats those of the defaults, and only isDefault tells
        // them apart.
        nextOrdinal = 0;
    }
}
