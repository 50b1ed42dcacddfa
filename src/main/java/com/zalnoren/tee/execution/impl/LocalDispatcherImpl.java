/*
 * Forwards test log, test state, test-case state, executor state and task events to the
 * EventManager, tagging each with the TestExecutorImpl bound by start. Every method synchronizes
 * on the dispatcher, so binding, unbinding and sending never interleave. After stop clears the
 * executor, each fire method logs at debug level and returns. A FINISHED or TERMINATED executor
 * state also tells the executor that its task run is over.
 */
package com.zalnoren.tee.execution.impl;

import com.zalnoren.tee.execution.Dispatcher;
import com.zalnoren.tee.execution.TargetException;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.TestExecutorState;
import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.execution.event.TaskEvent;
import com.zalnoren.tee.execution.event.TestCaseStateEvent;
import com.zalnoren.tee.execution.event.TestExecutorStateEvent;
import com.zalnoren.tee.execution.event.TestLogEvent;
import com.zalnoren.tee.execution.event.TestStateEvent;
import com.zalnoren.tee.execution.manager.impl.EventManager;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.tfw.runner.TestCaseState;
import com.zalnoren.tee.tfw.runner.log.Log;

import java.util.Map;

public final class LocalDispatcherImpl implements Dispatcher {
  
  private TestExecutorImpl testExecutor;

  /**
   * See {@link Dispatcher#start(TestExecutor)}
   * 
   * @param testExecutor The TestExecutor to dispatch the Dispatcher's test events to.
   * @throws TargetException
   */
  public synchronized void start(TestExecutor testExecutor) throws TargetException {
    // Any other implementation is rejected with a TargetException, and an earlier binding stays
    // unchanged.
    if (testExecutor instanceof TestExecutorImpl) {
      this.testExecutor = (TestExecutorImpl) testExecutor;
    } else {
      throw new TargetException("Unknown TestExecutor implementation!");  //$NON-NLS-1$
    }
  }

  public synchronized void stop() {
    // A null executor is the stopped flag that isStopped checks. Events fired afterwards are
    // dropped, not queued.
    testExecutor = null;
  }

  public synchronized boolean isStopped() {
    return testExecutor == null;
  }

  public synchronized void fireTestLogEvent(TestCaseInfo testCase, TestInfo test, Log log)
      throws TargetException {
    // A stopped dispatcher drops the event with only a debug log, so callers get no exception.
    if (isStopped()) {
      if (LogManager.isDebugEnabled()) {
        LogManager.debug("The dispatcher is stopped! Ignoring fireTestLogEvent, test=" + test); //$NON-NLS-1$
      }
      return;
    }
    EventManager.send(new TestLogEvent(testExecutor, testCase, test, log));
  }

  public synchronized void fireTestStateEvent(TestCaseInfo testCase, TestInfo test, int state)
      throws TargetException {
    if (isStopped()) {
      if (LogManager.isDebugEnabled()) {
        LogManager.debug("The dispatcher is stopped! Ignoring fireTestStateEvent, test=" + test); //$NON-NLS-1$
      }
      return;
    }
    EventManager.send(new TestStateEvent(testExecutor, testCase, test, state));
  }

  public synchronized void fireTestCaseStateEvent(TestCaseInfo testCase, TestCaseState state)
      throws TargetException {
    if (isStopped()) {
      if (LogManager.isDebugEnabled()) {
        LogManager.debug("The dispatcher is stopped! Ignoring fireTestCaseStateEvent, state=" //$NON-NLS-1$
            + state);
      }
      return;
    }
    EventManager.send(new TestCaseStateEvent(testExecutor, testCase, state));
  }

  public synchronized void fireExecutorStateEvent(TestExecutorState state)
      throws TargetException {
    if (isStopped()) {
      if (LogManager.isDebugEnabled()) {
        LogManager.debug("The dispatcher is stopped! Ignoring fireExecutorStateEvent, state=" //$NON-NLS-1$
            + state);
      }
      return;
    }
    // The try/finally makes taskRunFinished run for FINISHED or TERMINATED even when sending the
    // event throws.
    try {
      EventManager.send(new TestExecutorStateEvent(testExecutor, testExecutor.getTask(), state));
    } finally {
      // Any other state only sends the event and leaves the run open.
      if (state == TestExecutorState.FINISHED || state == TestExecutorState.TERMINATED) {
        // the test run has finished or terminated
        testExecutor.taskRunFinished();
      }
    }
  }

  public synchronized void fireTaskEvent(int type, Map details) throws TargetException {
    if (isStopped()) {
      if (LogManager.isDebugEnabled()) {
        LogManager.debug("The dispatcher is stopped! Ignoring fireTaskEvent, type=" //$NON-NLS-1$
            + type);
      }
      return;
    }
    EventManager.send(new TaskEvent(testExecutor, testExecutor.getTask(), type, details));
  }
}
