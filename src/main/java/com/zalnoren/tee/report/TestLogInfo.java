package com.zalnoren.tee.report;

import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.tfw.runner.log.Level;

import java.util.ArrayList;
import java.util.List;

/**
 * A TestLogInfo class that holds information 
 * about a {@link TestLog test log}.
 */
public final class TestLogInfo
{
    private final PerformanceData performanceData;
    private boolean stamped = false;
    /**
     * The level stays NONE until setLevel accepts a default level.
     */
    private Level actualLevel = Level.NONE;
    private final List children = new ArrayList();
    private final TestLogInfo parent;
    private boolean isLogged = false;
    private final int indent;
    private final TestInfo testInfo; 


    /**
     * Constructs a new test log info object with the specified parent, test info, the time and the used memory
     * at test case start.
     *
     * @param parent the parent test log info; {@code null} indicates root TestLogInfo
     * @param testInfo the testInfo which test results this TestLogInfo would contain
     * @param usedMemoryStart the used memory before starting the test
     * @param time the time at the start of the test
     */
    public TestLogInfo(TestLogInfo parent,
                       TestInfo testInfo,
                       long time,
                       long usedMemoryStart)
    {
        // The name, class, method and compound getters all delegate to testInfo, so it must not be
        // null.
        if (testInfo == null)
        {
            throw new IllegalArgumentException("testInfo");
        }

        //Initialize the class data
        this.parent = parent;
    	this.testInfo = testInfo;
        performanceData = new PerformanceData();
        // Nothing is stamped yet, so these setters cannot throw here.
        performanceData.setStartTime(time);
        performanceData.setUsedHeapMemoryStart(usedMemoryStart);


        //Add it to the parent children. This way the TestLogInfo is connected,
        //two-way with its parent. NOTE: the parent could be null, in case there is
        //no parent (root test).
        if (parent != null)
        {
            // parent must be assigned before this call, because addChild only accepts a child
            // whose getParent() is the receiver.
            parent.addChild(this);
            // indent is the depth: the root is 0, its child 1, a grandchild 2.
            indent = parent.getIndent() + 1;
        }
        else
        {
            indent = 0;
        }
    }

    /**
     * The parent TestLogInfo or null in case this is the root (main) TestLogInfo. 
     */
    public TestLogInfo getParent()
    {
        return parent;
    }
    
    /**
     * Returns the test information for this test log
     */
    public TestInfo getTestInfo()
    {
        return testInfo;
    }
    
    public PerformanceData getPerformanceData()
    {
    	return performanceData;
    }

    /**
     * States whether the test end was already stamped.
     */
    public synchronized boolean isStamped()
    {
        return stamped;
    }

    /**
     * Sets the test end time of the test log. Also this would cause the information for this test to be
     * saved and no longer be modified. Also this would set to true the isStamped method return value.
     *
     * @param endTime the end time of the test
     * @param usedMemoryEnd the used memory at the end of the test
     */
    public synchronized void closeStamp(long endTime, long usedMemoryEnd)
    {
        // Later calls are ignored, so the first end values are kept. Without this check the
        // stamped PerformanceData would throw.
        if (stamped)
        {
            return;
        }
        stamped = true;
        performanceData.setEndTime(endTime);
        performanceData.setUsedHeapMemoryEnd(usedMemoryEnd);
        performanceData.stamp();
    }

    /**
     * Indent level (how many levels from the root test log)
     */
    public int getIndent()
    {
        return indent;
    }

    /**
     * Sets the level of this TestLogInfo. NOTE: Only <i>Default levels</i> are accepted and the level
     * is changed only if {@link Level#compareDefaultLevels(Level, Level) Level.compareDefaultLevels} allows it.
     * For more information see {@link Level#isDefault() Level.isDefault()}.
     * The level is then passed on to this TestLogInfo parent recursively till no
     * parent is reached.
     *
     * @param level the new level
     */
    public synchronized void setLevel(Level level)
    {
        // Non-default levels are dropped entirely and are not passed to the parents.
        if (!level.isDefault())
        {
            return;
        }

        //If actual level is default and new level is non default ot the other way around - do not update
        if (level.isDefault() && Level.compareDefaultLevels(level, actualLevel))
        {
            actualLevel = level;
        }

        if (parent != null)
        {
            // The incoming level, not actualLevel, is passed up, so each ancestor applies its own
            // comparison. The parent's lock is taken while this one is held, so locks are always
            // acquired child before parent.
            parent.setLevel(level);
        }
    }

    /**
     * Test result level
     */
    public synchronized Level getLevel()
    {
        return actualLevel;
    }

    /**
     * States if this TestLogInfo is the root/main (has no parent) or not (has parent).
     *
     * @return true if this is the root and false otherwise
     */
    public boolean isRoot()
    {
        return parent == null;
    }

    /**
     * States if this test was already logged in the test log
     */
    public synchronized boolean getLogged()
    {
        return isLogged;
    }

    /**
     * Sets the status of logging
     *
     * @param log <code>true</code> if logged <code>false</code> otherwise
     */
    public synchronized void setLogged(boolean log)
    {
        isLogged = log;
    }
	
    /**
     * Name of the test for which this is test log info
     *
     * @return name of the test associated
     */
    public String getName()
    {
        return testInfo.getName();
    }

    /**
     * The declaring type of the test 
     *  
     * @see Class#getName()
     */
    public String getClassName()
    {
        return testInfo.getClassName();
    }

    /**
     * Method that contains this test case
     */
    public String getMethodName()
    {
        return testInfo.getMethodName();
    }
    
    public boolean isCompound()
    {
    	return testInfo.isCompound();
    }

    /**
     * Adds a test log info as a child to this. A child whose parent is not this TestLogInfo is ignored.
     *
     * @param child the child
     *
     * @throws IllegalArgumentException no child passed
     */
    public synchronized void addChild(TestLogInfo child)
    {
        if (child == null)
        {
            throw new IllegalArgumentException("child");
        }
        // A child belonging to another parent is silently ignored.
        if (child.getParent() == this)
        {
            children.add(child);
        }
    }

    /**
     * Returns the children of this TestLogInfo
     *
     * @return array containing all children
     */
    public synchronized TestLogInfo[] getChildren()
    {
        // Returns a snapshot, so callers can iterate without holding this lock.
        return (TestLogInfo[])children.toArray(new TestLogInfo[children.size()]);
    }

    /**
     * Returns the string representation of this TestLogInfo containing the test name
     *
     * @return string representation of this
     */
    public synchronized String toString()
    {
        return "[TestLogInfo] Name: " + testInfo.getName()
                + " | Stamped: " + stamped + " | Level: " + actualLevel.getName();
    }
}
