package com.zalnoren.tee.execution;

/**
 * A task represents a set of test cases that should be executed over
 * one specific platform instance. The task also contains the execution
 * options for the set of test cases it represents.
 * 
 */
public interface Task {

	public String getName();
	
	public TaskOptions getOptions();
	
	/**
	 * These test cases run under the limits returned by getOptions.
	 */
	public TestCaseInfo[] getTestCases();
	
}
