package com.zalnoren.tee.execution.manager;

/**
 * Holds information about a test case.
 */
public interface TestCaseItem {

	/**
	 * Gets the location of the test case
	 * 
	 * @return the location
	 */
	public String getLocation();

	/**
	 * Gets the current test case config
	 * 
	 * @return the test case config
	 */
	public String getExternalConfig();
}
