package com.zalnoren.tee.execution;

import com.zalnoren.tee.tfw.runner.TestCaseState;
import com.zalnoren.tee.tfw.runner.log.Log;

import java.util.Map;

/**
 * The Dispatcher delivers the events produced while a <code>TestExecutor</code>
 * runs a task: test logs, test and test case state changes, executor state
 * changes and task events.
 * 
 * @see TestExecutor
 */
public interface Dispatcher {
	
	/**
	 * Binds delivery to the given executor; a failure is reported as TargetException.
	 */
	void start(TestExecutor executor) throws TargetException;

	void stop();
	
	boolean isStopped();
	
	/**
	 * Every fire method reports a delivery failure to its caller as TargetException.
	 */
	void fireTestLogEvent(TestCaseInfo tc, TestInfo test, Log log) throws TargetException;
	void fireTestStateEvent(TestCaseInfo tc, TestInfo test, int state) throws TargetException;
	void fireTestCaseStateEvent(TestCaseInfo tc, TestCaseState state) throws TargetException;
	void fireExecutorStateEvent(TestExecutorState state) throws TargetException;
	void fireTaskEvent(int type, Map data) throws TargetException;

}
