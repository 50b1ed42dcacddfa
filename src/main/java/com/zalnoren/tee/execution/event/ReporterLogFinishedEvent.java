package com.zalnoren.tee.execution.event;

import java.io.File;

/**
 * Signals that a reporter finished writing a test log.
 */
public class ReporterLogFinishedEvent extends Event {
	
	/** The test log path. */
	private final File testLogPath;

    /** Serial version UID. */
	private static final long serialVersionUID = 730439652575588025L;

	/**
	 *  Constructor.
	 *  
	 *  @param source - the source of the event.
	 *  @param file - The log file.
	 */
	public ReporterLogFinishedEvent(Object source, File file) {
		super(source);
		
		// Stored as given; a null file is not rejected.
		this.testLogPath = file;
	}
	
	/**
	 * Gets the Test Log Path.
	 * 
	 * @return the Test Log Path.
	 */
	public File getTestLogPath() {
		return testLogPath;
	}
}
