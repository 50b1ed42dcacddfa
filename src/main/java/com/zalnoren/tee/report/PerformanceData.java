/*
 * Holds the start and end time and heap usage of one test, freely settable until stamp() is
 * called; after that every setter throws IllegalStateException while the getters keep working. All
 * accessors lock the instance, so a stamp made on one thread is seen by setters on another.
 * Elapsed time and memory delta are computed on each call as end minus start, so before the end
 * values are set they return minus the start value.
 */
package com.zalnoren.tee.report;

/**
 * Holds the time and used heap memory measured at start and end of a test.
 * Once stamped, the data can no longer be modified.
 */
public class PerformanceData
{
    private long startTime;
    private long endTime;
    private long usedHeapMemoryStart;
    private long usedHeapMemoryEnd;
    private boolean stamped;

    public PerformanceData()
    {
    }

    public synchronized long getStartTime()
    {
        return startTime;
    }

    public synchronized long getEndTime()
    {
        return endTime;
    }

    public synchronized long getElapsedTime()
    {
        return endTime - startTime;
    }

    public synchronized long getUsedHeapMemoryStart()
    {
        return usedHeapMemoryStart;
    }

    public synchronized long getUsedHeapMemoryEnd()
    {
        return usedHeapMemoryEnd;
    }

    public synchronized long getUsedHeapMemoryDelta()
    {
        return usedHeapMemoryEnd-usedHeapMemoryStart;
    }


    public synchronized void setStartTime(long startTime)
    {
        checkStamped();
        this.startTime = startTime;
    }

    public synchronized void setEndTime(long endTime)
    {
        checkStamped();
        this.endTime = endTime;
    }

    public synchronized void setUsedHeapMemoryStart(long usedHeapMemoryStart)
    {
        checkStamped();
        this.usedHeapMemoryStart = usedHeapMemoryStart;
    }

    public synchronized void setUsedHeapMemoryEnd(long usedHeapMemoryEnd)
    {
        checkStamped();
        this.usedHeapMemoryEnd = usedHeapMemoryEnd;
    }

    public synchronized void stamp()
    {
        this.stamped = true;
    }

    /**
     * stamp() is one-way because nothing resets the flag, so the record stays frozen for the life
     * of the object.
     */
    private void checkStamped()
    {
        if (stamped)
        {
            throw new IllegalStateException("The performance data was stamped and could not be modified!");
        }
    }
}
