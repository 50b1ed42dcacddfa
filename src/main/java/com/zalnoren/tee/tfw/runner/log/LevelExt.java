package com.zalnoren.tee.tfw.runner.log;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Represents base class for relations between the levels in the context of the
 * log reference. The base class represent generic non-related levels but we will
 * use it here to map them into <code>Match, NoMatch, Omitted, LeftOver, Addtitional
 * </code> which are defined in this class.
 */
public class LevelExt extends Level implements Serializable
{
    /** UID of this version of the class **/
    private static final long serialVersionUID = -7335285070300949250L;

    /** information related to the overall matching between the log and the log reference **/
    public static final LevelExt MATCH = new LevelExt( "Match", "Means that the content produced by the test case " +
    		"matched the entry in the log reference.",
            Level.PASSED.getColor(), true );

    /** content that did not match the entry in the log reference **/
    public static final LevelExt NOMATCH = new LevelExt( "NoMatch", "The content produced by the test case did not " +
    		"match the entry in the log reference. This can be caused either by disturbed synchronization " +
    		"between the reference and the test case or much more likely by the test case simply failing.",
            new byte[] {-64, 00, 00}, true );

    /** A critical error was detected by the test case. This means that a line in the ref.loh has been omitted/skipped. **/
    public static final LevelExt OMITTED = new LevelExt( "Omitted", "A critical error was detected by the test case. " +
    		"This means that a line in the ref.loh has been omitted/skipped.",
            new byte[] {-64, 00, -128}, true );

    /** A left line. **/
    public static final LevelExt LEFTOVER = new LevelExt( "LeftOver", "A left line.",
            new byte[] {-64, 64, 00}, true );

    /** An additional line. **/
    public static final LevelExt ADDITIONAL = new LevelExt( "Additional", "An additional line.",
            new byte[] {-64, 64, 64}, true );


    /** Default levels **/
    private static final LevelExt[] VALUES;

    /** ordinal of the next instance **/
    private static int nextOrdinal;

    /** get a unique ordinal of the current instance **/
    private final int ordinal = nextOrdinal++;


    /**
     * open constructor
     */
    protected LevelExt( String name, String description, byte[] color, boolean loggable )
    {
        // Goes through Level's protected constructor, so every extended level is non-default and
        // is rejected by compareDefaultLevels.
        super( name, description, color, loggable );
    }


    /**
     * Returns an array contaning all the complete list of the default levels and the
     * extended levels. The base default levels will be at the beginning of the list and
     * the extended will be added after them.
     * @return array contaning all the complete list of the default levels and the extended
     */
    public static final Level[] extentions()
    {
        // The result has 7 + 5 = 12 entries: the defaults at indexes 0 to 6, then MATCH to
        // ADDITIONAL at 7 to 11.
        Level defaults[] = Level.defaults();
        Level extended[] = new Level[ VALUES.length + defaults.length ];

        System.arraycopy( defaults, 0, extended, 0, defaults.length );
        System.arraycopy( VALUES, 0, extended, defaults.length, VALUES.length );

        return extended;
    }

    /**
     * Maps a deserialized instance onto the matching predefined extended level.
     * @see com.zalnoren.tee.tfw.runner.log.Level#getOrdinal()
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Level's readResolve is private and does not apply to this subclass. This one maps by the
        // LevelExt ordinal, which runs from 0 (MATCH) to 4 (ADDITIONAL) separately from the
        // ordinal kept by Level.
        return VALUES[ordinal];
    }

    /**
     * The array must list the constants in declaration order, since their LevelExt ordinals index
     * it in readResolve. The reset below makes any later LevelExt count from 0 again.
     */
    static
    {
        VALUES = new LevelExt[]
        {
            MATCH,
            NOMATCH,
            OMITTED,
            LEFTOVER,
            ADDITIONAL
        };

        nextOrdinal = 0;
    }
}
