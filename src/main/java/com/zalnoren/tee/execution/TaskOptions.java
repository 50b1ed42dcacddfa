package com.zalnoren.tee.execution;

import com.zalnoren.tee.logging.LogManager;

import java.io.Serializable;

/**
 * Represents constrains for executing a set of test cases,
 * specifically total duration, timeout and per test case overloading.
 * 
 * 
 */
public class TaskOptions implements Serializable {

	private static final long serialVersionUID = 2470322446755961965L;
	
	private static final String PREFIX = "[TaskOptions]";
	
	/**
	 * Deserialized units resolve to the ProgressUnit constants, so identity checks on these fields
	 * still work.
	 */
	private final ProgressUnit durUnit;
    private final long duration;
    private final ProgressUnit timeoutUnit;
    private final long timeout;
    private final int tcOverloading;
    private final boolean tcGC;    
    
    /**
     * Creates new instance of <code>TaskOptions</code>.
     * 
     * @param durUnit
     *            the progress units in which the duration is specified.
     * @param duration
     *            the maximum duration for the task in the above progress
     *            units
     * @param timeoutUnit
     *            the progress units in which the timeout is specified.
     * @param timeout
     *            the time since a test case is done in which if no other test
     *            cases of the same test class start, the executor interrupts
     *            it timeout.
     */
    public TaskOptions(ProgressUnit durUnit, long duration,
            ProgressUnit timeoutUnit, long timeout) {

        // Defaults: each test class is loaded once and no GC runs after tests.
        this(durUnit, duration, timeoutUnit, timeout, 1, false);        
    }

    /**
     * Creates new instance of <code>TaskOptions</code>.
     * 
     * @param durUnit
     *            the progress units in which the duration is specified.
     * @param duration
     *            the maximum duration for the task in the above progress
     *            units
     * @param timeoutUnit
     *            the progress units in which the timeout is specified.
     * @param timeout
     *            the time since a test case is done in which if no other test
     *            cases of the same test class start, the executor interrupts
     *            it timeout.
     * @param tcOverloading
     *            the number of loads for every test class; must be positive.
     * @param tcGC
     *            whether the GC is to be run after every test.
     */
    public TaskOptions(ProgressUnit durUnit, long duration,
            ProgressUnit timeoutUnit, long timeout, int tcOverloading, boolean tcGC) {
    	
    	if (LogManager.isDebugEnabled()) {
    		LogManager.debug(PREFIX + " Creating new TaskOptions");
    	}
    	
    	// Any unit is accepted here, including PASS, where the duration counts passes.
    	if (durUnit == null) throw new NullPointerException("unit");
    	this.durUnit = durUnit;
    	
        if (duration <= 0) throw new IllegalArgumentException("duration <= 0");
        this.duration = duration;
        
        // A null timeout unit skips both checks, so the timeout is then stored as given, even zero
        // or negative.
        if (timeoutUnit != null) {
	        // The timeout must be a time span; PASS is rejected here.
	        if (!timeoutUnit.isTimeUnit()) {
	        	throw new IllegalArgumentException("Timeout unit " + timeoutUnit + " does not measure time.");
	        }
	        if (timeout <= 0) throw new IllegalArgumentException("timeout <= 0");
        }
        
        this.timeoutUnit = timeoutUnit;
        this.timeout = timeout;
        
        if (tcOverloading <= 0) throw new IllegalArgumentException("tcOverloading <= 0");
        this.tcOverloading = tcOverloading;
        
        this.tcGC = tcGC;
        
        if (LogManager.isDebugEnabled()) {
        	LogManager.debug(PREFIX + " Created new TaskOptions: " + toString());
        }
    }
    
    public String toString() {
        // tcGC is not part of this text.
        return "TaskOptions[ " +
			"punit=" + durUnit + ", duration=" + duration + 
			", tunit=" + timeoutUnit + ", timeout=" + timeout +
			", tcOverloading=" + tcOverloading + " ]";
    }

    /**
	 * Returns the units that represent the platform progress.
	 * 
	 * @see ProgressUnit
	 */
    public ProgressUnit getProgressUnit() {
        return durUnit;
    }

    /**
	 * Returns the duration (to be multiplied by the progress units) of the executing
	 * task.
	 * 
	 * @see ProgressUnit
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Returns the time units in which the timeout value is defined.
	 * 
	 * @see ProgressUnit
	 */	
	public ProgressUnit getTimeoutUnit() {
		return timeoutUnit;
	}
    
	/**
	 * Returns the idle interval to be used as session timeout.
	 * 
	 * @see ProgressUnit
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Returns the number of loads for every test class represented in the 
	 * intended test tree. Zero or negative values are not permitted.<p>
	 * 
	 * By default this value is 1 which means that all tests will be 
	 * performed once, i.e. there will be no overloading.
	 */
	public int getTcOverloading() {
		return tcOverloading;
	}
	
	/**
	 * A flag determining whether the GC is to be run after every test.
	 * 
	 * @return whether the GC is to run after every test.
	 */
	public boolean getTcGC() {
		return tcGC;
	}    
}
