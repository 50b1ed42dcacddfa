package com.zalnoren.tee.tfw.runner.log;

import java.io.Serializable;

/**
 * Represents an information object presented.
 */
public class Log implements Serializable
{
    /**
     * UID of the version of class
     */
    private static final long serialVersionUID = -7957011139589753818L;


    /** severity of the content */
    private final Level level;

    /** content of the log entry */
    private final String content;

    /** an error related to the current log entry or null */
    private final Throwable throwable;


    /**
     * Constructs new log with the given content, throwable and level.
     * @param level assigned level of the log entry
     * @param content content of the log entry
     * @param throwable an exception connected to the log entry or null
     */
    public Log( Level level, String content, Throwable throwable )
    {
        // A level is mandatory. Content and throwable may be null and then print as "null" in
        // toString.
        if ( level == null )
        {
            throw new IllegalArgumentException( "level" );
        }
        // A deserialized Log still ends up with the shared constant, because Level and LevelExt
        // resolve themselves by ordinal on reading. Identity comparisons of getLevel() therefore
        // keep working.
        this.level = level;
        this.content = content;
        this.throwable = throwable;
    }

    /**
     * Returns a pretty string representation of the current object
     * @return a pretty string representation of the current object
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "Log[ content=\"" + content + "\"" +
                   ", level=" + level +
                   ", exc=" + throwable + " ]";
    }


    /**
     * Returns the severity level of the current entry.
     * @return severity level of the current entry
     */
    public Level getLevel()
    {
        return this.level;
    }


    /**
     * Returns the content of the current log entry.
     * @return content of the current log entry
     */
    public String getContent()
    {
        return this.content;
    }


    /**
     * Returns the throwable object associated with the current entry or null
     * if none error was occured during the test case execution.
     * @return throwable object associated with the current entry or null
     */
    public Throwable getThrowable()
    {
        return this.throwable;
    }
}
