package com.zalnoren.tee.execution;

/**
 * A test represents the interface for implementing a test information
 * for some physical or virtual tested object, used for representing 
 * a unit of execution, containing information about the test.
 * 
 * The following properties defined by a test method should be visible 
 * from an instance of this interface, by implementing the appropriate getter
 * and optional setter method:
 * <ul> 
 * <li> Name
 * <li> Method
 * <li> Class
 * </ul> 
 * 
 */
public interface TestInfo {
	
	/**
	 * Returns the name of the test.
	 */
	public String getName();
	
	/**
	 * Returns the class of the test.
	 */
	public String getClassName();

	/**
	 * Returns the method of the test.
	 */
	public String getMethodName();
	
	/**
	 * Returns the parent of the test.
	 */
	public TestInfo getParent();
	
	/**
	 * Returns the children of the test.
	 */
	public TestInfo[] getChildren();
	
	/**
	 * Checks wether the test is compound or not.
	 */
	public boolean isCompound();

	/**
	 * Checks if the test is root or not.
	 */
	public boolean isRoot();
	
}
