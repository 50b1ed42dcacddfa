package com.zalnoren.tee.execution.impl;

import com.zalnoren.tee.config.command.impl.BundleAction;
import com.zalnoren.tee.execution.Dispatcher;
import com.zalnoren.tee.execution.ProgressTracker;
import com.zalnoren.tee.execution.ProgressUnit;
import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.TargetException;
import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestExecutorState;
import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.execution.event.TaskEvent;
import com.zalnoren.tee.execution.manager.impl.StandAloneSysProps;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.tfw.runner.Runner;
import com.zalnoren.tee.tfw.runner.RunnerException;
import com.zalnoren.tee.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Used for execution of a list of test cases.
 *
 */
public class TaskRuntime {

	/**
	 * Maximum wait time of termination monitor.
	 */
	private static final int DEFAULT_TERMINATE_TIMEOUT = 30000;

	private final Task task;
	private final TestExecutorImpl testExecutor;
	private final Dispatcher dispatcher;

	private TestCaseRuntime current;
	private TestExecutorState state;
	private boolean terminated;
	private Thread executionThread;
	private final Object stateLock = new Object();

	/** The list of required bundles which were explicitly installed. */
	private final List	installedReqBundles = new ArrayList();

	/**
	 * Constructor initializes local reference to the specified task,
	 * test executor and dispatcher.
	 *
	 * @param task Reference to a task which must be executed.
	 * @param testExecutor Reference to the test executor.
	 * @param dispatcher Reference to the dispatcher, which must receive different
	 * events during the execution process.
	 */
	public TaskRuntime(Task task,
	                   TestExecutorImpl testExecutor,
	                   Dispatcher dispatcher) {
		if (task == null) {
			throw new NullPointerException("task");
		}
		this.task = task;

		if (testExecutor == null) {
			throw new NullPointerException("testExecutor");
		}
		this.testExecutor = testExecutor;

		if (dispatcher == null) {
			throw new NullPointerException("dispatcher");
		}
		this.dispatcher = dispatcher;
		this.state = TestExecutorState.READY;
	}

	/**
	 * Task execution: for each of the test cases in the task, take it execute
	 * it and dispose it after its execution is finished. Use time progress and
	 * test-cases overloading so as to control execution.
	 *
	 * @throws TargetException If the task can't move to the running state.
	 */
	public synchronized void start() throws TargetException {
		// Changes state before the thread exists. If RUNNING is not reachable, the TargetException
		// leaves no thread started.
		setState(TestExecutorState.RUNNING);

		/**
		 * Contains body of the thread which executes the task.
		 */
		Runnable runnable = new Runnable() {

			public void run() {
				try {
					StandAloneSysProps.refreshAll();

					resolveExplicitDependencies();

					ProgressUnit unit = task.getOptions().getProgressUnit();
					long duration = task.getOptions().getDuration();
					int testRunCount = task.getOptions().getTcOverloading();
					
					int no = 0;
					int passes = 0;
					boolean passRestarted = false;
					/*
					 * Restore last executed TestCase and current
					 * project pass state[num] in the case of TEEMediator
					 * restart. Event PROJECT_PASS_STARTED is omitted for
					 * continued test cases and is fired only when new project
					 * pass is about to start.
					 */
					ProgressTracker progress;
					// After a restart, resume at the saved test case index and pass number, and
					// continue the saved duration tracker instead of starting a new one.
					if (RestartUtil.isRestarting()) {
						no = Integer.parseInt(RestartUtil.taskNO);						
						passes = RestartUtil.currentPass;
						passRestarted = true;
						progress = new ProgressTracker(unit, duration, RestartUtil.durationTracker);
					} else {
						progress = new ProgressTracker(unit, duration);						
						// Saved so that a later restart can continue measuring the same duration.
						RestartUtil.durationTracker = progress.getTracker();
					}

					TestCaseInfo[] testCases = task.getTestCases();					
					int size = testCases.length;

					/*
					 * Execute test cases in task according to the execution
					 * units, specified in plain and time progress
					 * The time progress allows iterative execution of the list
					 * of tests until some time is elapsed.
					 * One of the continued test cases will be executed from
					 * position set by RestartUtil class if it was some.
					 */
					do {
						// The pass start event fires at index 0, or once for a resumed pass, so a
						// resumed pass is not announced again from its middle.
						if (no == 0 || passRestarted) {
							RestartUtil.currentPass = passes;
							fireTaskPassEvent(passes, false /* StartEvent */);
							passRestarted = false;
						}
						if (!unit.isTimeUnit()) { // plain
							// Plain units run all remaining cases in one iteration, starting from
							// the resumed index if there is one.
							for (; no < size; no++) {
								RestartUtil.taskNO = Integer.toString(no);
								execute(testCases[no], testRunCount);
							}
							no = 0; // position for next circle if some
						} else { // time				
							RestartUtil.taskNO = Integer.toString(no);
							execute(testCases[no], testRunCount);
							// Time units run one case per tick and wrap around. With size 3 the
							// index goes 0, 1, 2, 0.
							no = no < size - 1 ? no + 1 : 0; // for next circle
						}
						// A return to index 0 means the list was completed. In plain mode this is
						// always true here.
						if (no == 0) { // current circle is completed
							// notify listeners that one pass ends up:
							fireTaskPassEvent(passes, true /* EndEvent */);
							passes++;
						}
					} while (tick(progress) && !isTerminated());
				} catch (Throwable t) {
					if (LogManager.isErrorEnabled()) {
						LogManager.error("Unexpected error during execution of "
				                    + task, t);
					}
				} finally {
					// Runs whether the loop ends normally, by termination or by an error. A state
					// change that is refused is ignored, so bundle cleanup still happens.
					synchronized (TaskRuntime.this) {
						current = null;
						executionThread = null;

						try {
							setState(isTerminated() ? TestExecutorState.TERMINATED
							                        : TestExecutorState.FINISHED
							        );
						} catch (TargetException e) {
							// ignore errors while terminating
						} finally {
							clearExplicitDependencies();
						}
					}
				}
			}

		};

		String name = "TaskRuntime " + task;
		// On Android the thread gets an explicit stack size.
		if (AndroidUtils.IS_ANDROID) {
			executionThread = new Thread(null, runnable, name, AndroidUtils.ANDROID_STACK_SIZE);
		} else {
			executionThread = new Thread(runnable, name);
		}
		executionThread.start();
	}

	/**
	 * Executes a specified number(runCount) of times the specified test case.
	 *
	 * @param testCase Reference to the test case which must be executed.
	 * @param runCount Number of times the test case must be executed.
	 */
	private void execute(TestCaseInfo testCase, int runCount) {
		TestCaseRuntime testCaseRuntime;
		// Published under the monitor so that interrupt() and the current-test queries see the
		// running case.
		synchronized (this) {
			testCaseRuntime =
				current = new TestCaseRuntime(testCase, testExecutor, dispatcher);
		}

		// Stops before the next run once the task is terminated. If runCount is zero or less, the
		// case becomes current but is never executed.
		for (int i = 0; i < runCount && !isTerminated(); i++) {
			try {
				testCaseRuntime.execute();
			} catch (Throwable t) {
				if (LogManager.isErrorEnabled()) {
					LogManager.error("Error during execution of test case "
			                    + testCaseRuntime, t);
				}
			} finally {
				try {
					// Disposed after every run, including failed ones. A dispose error is logged
					// and the remaining runs continue.
					testCaseRuntime.dispose();
				} catch (RunnerException t) {
					if (LogManager.isErrorEnabled()) {
						LogManager.error("Error while disposing test case "
				                    + testCaseRuntime, t);
					}
				}
			}
		}
	}

	/**
	 * @return Returns the reference to the task which must be run.
	 */
	public final Task getTask() {
		return task;
	}

	/**
	 * Interrupt current task execution.
	 *
	 * @throws RunnerException If some error occurs during interruption of
	 * current test case execution.
	 */
	public synchronized void interrupt() throws RunnerException {
		// With no current case, only the flag is set, and the loop stops at its next check.
		if (current != null) {
			current.interrupt();

			/*
			 * Start termination monitor which will interrupt the thread which
			 * executes the task after 30 seconds.
			 */
			String name = "TEE termination monitor";
			Thread thread;
			if (AndroidUtils.IS_ANDROID) {
				// Interrupts the execution thread if it is still alive after
				// DEFAULT_TERMINATE_TIMEOUT.
				thread = new Thread(null, new TerminationMonitor(executionThread), name, AndroidUtils.ANDROID_STACK_SIZE);
			} else {
				thread = new Thread(new TerminationMonitor(executionThread), name);
			}
			thread.start();
		}

		terminated = true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zalnoren.tee.execution.TestExecutor#getState()
	 */
	public final TestExecutorState getState() {
		// Guarded by stateLock rather than this, so reading the state does not wait for start() or
		// interrupt().
		synchronized (stateLock) {
			return this.state;
		}
	}

	/**
	 * @return Returns the information about the current test case which is
	 * being executed or <code>null</code>.
	 */
	protected synchronized TestCaseInfo getCurrentTestCase() {
		return current != null ? current.getTestCase() : null;
	}

	/**
	 * Returns the complete tree of tests in the specified test case.
	 *
	 * @param testCase Identifier of the test case which must be analyzed.
	 * @return Returns the tests tree of the specified test case.
	 * @throws Exception If some error occurs during initialization of the
	 * analyzed test case.
	 */
	protected TestInfo getTestsTree(TestCaseInfo testCase) throws Exception {
		// A separate runtime that is never made current. It is always torn down and disposed.
		TestCaseRuntime tmp = new TestCaseRuntime(testCase, testExecutor, dispatcher);
		try {
			tmp.setUp();

			Runner runner = tmp.getRunner();
			return runner.getTestsTree();
		} finally {
			try {
				// Cleanup errors are only logged, so an exception from setUp or getTestsTree is
				// the one that propagates.
				tmp.tearDown();
			} catch (Exception e) {
				// ignore the exception - throw only the original one
				if (LogManager.isErrorEnabled()) {
					LogManager.error("Error while tearing down test case!", e);
				}
			}
			try {
				tmp.dispose();
			} catch (Exception e) {
				// ignore the exception - throw only the original one
				if (LogManager.isErrorEnabled()) {
					LogManager.error("Error while disposing test case!", e);
				}
			}
		}
	}

	/**
	 * @return Returns the information about the current test case which is
	 * being executed or <code>null</code>.
	 *
	 * @throws Exception If some error occurs during monitoring of the current
	 * test case.
	 */
	protected synchronized TestInfo getCurrentTest() throws Exception {
		Runner runner = current != null ? current.getRunner() : null;
		return runner != null ? runner.getCurrentTest() : null;
	}

	/**
	 * Update in thread-safe way state of the task. Test if the new state is
	 * acceptable to be accepted by the current test executor, then fire
	 * corresponding event if any.
	 *
	 * @param newState Reference to the object which must be accepted by the
	 * test executor.
	 * @throws TargetException If the new state in not acceptable in the current
	 * one.
	 */
	private synchronized void setState(TestExecutorState newState) throws TargetException {
		synchronized (stateLock) {
			if (!state.isReachable(newState)) {
				throw new TargetException("Can't move from state " + state
				                          + " to state " + newState);
			}
			this.state = newState;
		}

		// Fired after the state is stored and stateLock is released, but still under this object's
		// monitor.
		dispatcher.fireExecutorStateEvent(newState);
	}

	/**
	 * Fires a event which indicates the start or the end of the corresponding
	 * project pass execution.
	 *
	 * @param passNum The number of the pass.
	 * @param passEnd <code>true</code> if the pass ends, <code>false</code>
	 * if it starts.
	 *
	 * @throws TargetException If an error occurs during firing of the event or
	 * its processing.
	 */
	private void fireTaskPassEvent(int passNum, boolean passEnd) throws TargetException {
		Map details = new Hashtable(1);
		details.put(TaskEvent.PROP_PASS_NUMBER, new Integer(passNum));
		int eventType = passEnd ? TaskEvent.EVENT_TYPE_PROJECT_PASS_END : TaskEvent.EVENT_TYPE_PROJECT_PASS_START;

		dispatcher.fireTaskEvent(eventType, details);
	}

	/**
	 * @return Returns <code>true</code> if execution of the current task must
	 * be terminated.
	 */
	private synchronized boolean isTerminated() {
		return terminated;
	}

	/**
	 * Resolves explicit dependencies.
	 *
	 */
	private void resolveExplicitDependencies() {
		String strBundles =
			StandAloneSysProps.TEE_REQUIRED_BUNDLES_INSTALLSTART.getValue();
		if (strBundles == null || strBundles.length() == 0) {
			return;
		}

		// split them
		List reqBundles = new ArrayList();
		int beginIndex = 0;
		int endIndex;
		do {
			// Splits on commas and trims each entry. For example, "a.jar, b.jar" gives "a.jar" and
			// "b.jar".
			endIndex = strBundles.indexOf(',', beginIndex);
			if (endIndex < 0) {
				endIndex = strBundles.length();
			}
			reqBundles.add(strBundles.substring(beginIndex, endIndex).trim());
			beginIndex = endIndex + 1;
		} while (beginIndex <= strBundles.length());

		// start/resolve them
		BundleContext bc = testExecutor.getOsgiTarget().getBundleContext();
		// A snapshot taken once. Bundles installed later in this loop are not matched against
		// later entries.
		final Bundle[] currentBundles = bc.getBundles();
		for (Iterator it = reqBundles.iterator(); it.hasNext(); ) {
			String fileName = (String) it.next();
			try {
				Bundle b = null;
				for (int i = 0; i < currentBundles.length; i++) {
					// Matched by location suffix, and the first matching bundle wins.
					if (currentBundles[i].getLocation().endsWith(fileName)) {
						b = currentBundles[i];
						break;
					}
				}

				if (b == null) {
					// Only bundles installed here are recorded, so clearExplicitDependencies
					// uninstalls these and leaves bundles that were already present.
					b = BundleAction.INSTALL.perform(bc, fileName, null);
					synchronized (installedReqBundles) {
						installedReqBundles.add(b);
					}
				}
				if (b.getState() != Bundle.ACTIVE) {
					b.start();
				}
			} catch (Exception e) {
				// A failing bundle is logged and the remaining ones are still processed.
				if (LogManager.isWarnEnabled()) {
					LogManager.warn("Failed to install/start required bundle: "
					                + fileName, e);
				}
			}
		}
	}

	/**
	 * Uninstalls explicit dependencies if some.
	 *
	 */
	private void clearExplicitDependencies() {
		synchronized (installedReqBundles) {
			for (Iterator it = installedReqBundles.iterator(); it.hasNext(); ) {
				Bundle b = (Bundle) it.next();
				try {
					b.uninstall();
				} catch (Throwable t) {
					if (LogManager.isWarnEnabled()) {
						LogManager.warn("Unable to uninstall required bundle: "
						                + b.getLocation(), t);
					}
				} finally {
					// Removed even when uninstall fails, so the list is always empty afterwards.
					it.remove();
				}
			}
		}
	}

	/**
	 * Counts steps of the given tracker and keeps their information for
	 * possible case of TEEMediator restart.
	 *
	 * @param progress - the progress tracker
	 *
	 */
	private static boolean tick(ProgressTracker progress) {
		boolean res = progress.tick();

		// During a restart the restored tracker is not overwritten.
		if (!RestartUtil.isRestarting()) {
			RestartUtil.durationTracker = progress.getTracker();
		}

		return res;
	}

	/**
	 * Helper class used to interrupt a thread after specified timeout expires.
	 *
	 */
	private static class TerminationMonitor implements Runnable {

		/** The thread which must be interrupted. */
		private final Thread threadToKill;

		/** Initializes initial time. */
		private final long startTime;

		/**
		 * Initializes local reference to the specified thread.
		 *
		 * @param threadToKill Reference to the thread which must be interrupted
		 * after the specified timeout.
		 */
		public TerminationMonitor(Thread threadToKill) {
			if (threadToKill == null) {
				throw new IllegalArgumentException("threadToKill");
			}
			this.threadToKill = threadToKill;

			startTime = System.currentTimeMillis();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Polls once a second and stops early when the thread ends. The timeout counts from
			// construction, not from the start of run().
			while (System.currentTimeMillis() - startTime < DEFAULT_TERMINATE_TIMEOUT
			       && threadToKill.isAlive()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// If the monitor itself is interrupted, it gives up without interrupting the
					// target.
					return;
				}
			}
			if (threadToKill.isAlive()) {
				threadToKill.interrupt();
			}
		}

	}

}
