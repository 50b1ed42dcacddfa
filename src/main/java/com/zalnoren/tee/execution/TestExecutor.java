package com.zalnoren.tee.execution;

import com.zalnoren.tee.execution.feature.FeatureMap;
import com.zalnoren.tee.tfw.TestingFramework;
import com.zalnoren.tee.util.Id;

/**
 * The <code>TestExecutor</code> represents the interface for implementing the engines
 * that execute a <code>Task</code> over a particular <i>target</i>.<br>
 * Each <code>TestExecutor</code> implementation is responsible for executing the tests 
 * according to a specific <i>execution strategy</i>/<i>algorithm</i> - defined by the 
 * <code>TestExecutor</code> implementer.
 * 
 */
public interface TestExecutor {
	
	/**
	 * Executes the specified <code>task</code>.
	 * 
	 * @param task the task that should be executed.
	 * @throws ExecutionException if during the execution an exception occurred.
	 */
	public void execute(Task task) throws ExecutionException;
	
	/**
	 * Stops the executor during the task execution.
	 *   
	 * @throws ExecutionException if an error occurs during stopping.
	 * @see #getState()
	 */
	public void interrupt() throws ExecutionException;
	
	/**
	 * Returns the task of the executor.
	 */
	public Task getTask();
	
	/**
	 * Returns the current state of the executor.
	 */
	public TestExecutorState getState();
	
	/**
	 * Returns the currently running test case. If in no test case is 
	 * in running state, the call returns <code>null</code>.
	 * 
	 * @return currently running test case or <code>null</code>.
	 */
	public TestCaseInfo getCurrentTestCase();
	
	/**
	 * Returns the currently running test.
	 */
	public TestInfo getCurrentTest() throws Exception;
	
	/**
	 * Returns the feature map of the executor.
	 */
	public FeatureMap getFeatures();
	
	/**
	 * Returns the <code>TestingFramework</code> instance matching the specified identifier.
	 * 
	 * @param id the identifier of the testing framework.
	 * @return the <code>TestingFramework</code> matching the specified identifier.
	 */
	public TestingFramework getTestingFramework(Id id);
	
	/**
	 * Closes the <code>executor</code>.
	 */
	public void close();
	
	/**
	 * Checks whether the executor is closed.
	 */
	public boolean isClosed();
	
}
