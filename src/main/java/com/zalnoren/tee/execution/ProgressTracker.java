/*
 * Tracks whether a task's allotted duration has run out, either as a wall-clock deadline in
 * milliseconds or as a countdown of passes, with synchronized access to the single tracker value.
 */
package com.zalnoren.tee.execution;

public class ProgressTracker {
    
    private final ProgressUnit unit;
    private long tracker;
    
    public ProgressTracker(ProgressUnit unit, long total) {
        this.unit = unit;
        long targetValue = unit.asSmallest(total);        
        this.tracker = unit.isTimeUnit() ? System.currentTimeMillis() + targetValue : targetValue;        
    }
    
    public ProgressTracker(ProgressUnit unit, long total, long tracker) {
        this.unit = unit;
        this.tracker = tracker;     
    }
    
    public synchronized long getTracker(){
        return this.tracker;
    }
	
	/**
	 * For time units this compares now with the deadline fixed at construction; for PASS it
	 * decrements first, so a total of 3 ticks true, true, false.
	 */
	public synchronized boolean tick(){
		boolean result;
        
		if (unit.isTimeUnit())
			result = System.currentTimeMillis() < tracker;
		else
			result = (--tracker > 0);
		
		return result;
	}
}
