package com.zalnoren.tee.config.command;

import com.zalnoren.tee.execution.TargetException;

/**
 * Exception to indicate a problem with a command operation.
 */
public class CommandException extends TargetException {
    
    /** SerialVersionUID. */
    private static final long serialVersionUID = -4450197268420157040L;

    /**
     * Creates a new exception with the specified message.  
     * 
     * @param message A text describing the cause of this exception.
     */
    public CommandException(String message) {
        // Both single-argument constructors delegate to the two-argument one, passing null for
        // whichever of message or cause is missing.
        this(message, null);
    }
    
    /**
     * Creates a new exception with the specified cause.  
     * 
     * @param cause The cause of this exception.
     */
    public CommandException(Throwable cause) {
        this(null, cause);
    }
    
    /**
     * Creates a new exception with the specified message and cause.  
     * 
     * @param message A text describing the cause of this exception.
     * @param cause The cause of this exception.
     */
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
