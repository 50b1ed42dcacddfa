package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.ExecutionException;
import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.TestExecutorState;
import com.zalnoren.tee.execution.event.Event;
import com.zalnoren.tee.execution.event.EventListener;
import com.zalnoren.tee.execution.event.TaskEvent;
import com.zalnoren.tee.execution.event.TestCaseStateEvent;
import com.zalnoren.tee.execution.event.TestExecutorEvent;
import com.zalnoren.tee.execution.event.TestExecutorStateEvent;
import com.zalnoren.tee.execution.event.TestLogEvent;
import com.zalnoren.tee.execution.event.TestStateEvent;
import com.zalnoren.tee.execution.impl.TaskImpl;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.execution.manager.TestResult;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.report.Reporter;
import com.zalnoren.tee.report.impl.FileReporter;
import com.zalnoren.tee.report.impl.JUnitEclipseReporter;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * Runs particular <code>Task</code> on the specified <code>TestExecutor</code>.
 */
public class TaskRunner implements EventListener {

    /**
     * Project properties may never override these two keys. PROP_PROJECTS_DIR repeats the key of
     * StandAloneSysProps.PROJECTS_DIR, so the two must stay in sync.
     */
    private static final String PROP_AUTO = "tee.sa.osgi.auto";
    private static final String PROP_PROJECTS_DIR = "tee.sa.osgi.base.projects";

    private static final String PREFIX = "[TaskRunner]";


    private final BundleContext bundleContext;
    private final TestExecutor testExecutor;
    private final Task task;

    private final Map configuration;

    // the reporter which processes the task execution
    private Reporter reporter;


    /**
     * Guards executorReady only; interrupted is guarded by this object's own monitor instead.
     */
    private final Object lock = new Object();
    private boolean executorReady;
    private boolean interrupted;

    private TestResult result;


    // previous values of the overridden system properties (null if a property was not set)
    private final Map oldSysProps = new HashMap();


    public TaskRunner(BundleContext bundleContext, TestExecutor testExecutor, Task task, Map configuration) {
        if(bundleContext == null) {
            throw new IllegalArgumentException("bundleContext");
        }

        if(testExecutor == null) {
            throw new IllegalArgumentException("testExecutor");
        }

        if(task == null) {
            throw new IllegalArgumentException("task");
        }

        if(configuration == null) {
            throw new IllegalArgumentException("configuration");
        }

        this.bundleContext = bundleContext;

        this.testExecutor = testExecutor;
        this.task = task;

        this.configuration = configuration;
    }




    /**
     * Executes the task and waits until the executor reports the <code>READY</code>
     * or <code>CLOSED</code> state.
     * @throws Exception
     */
    public void executeSync() throws Exception {

        if(LogManager.isDebugEnabled()) {
            LogManager.debug(PREFIX + " Project execution started: " + task.getName());
        }

        if(isInterrupted()) {
            // (if the task is already interrupted)
            return;
        }

        // The task must be a TaskImpl or this throws ClassCastException. Its properties become
        // JVM-wide system properties before the reporter is built, so both the reporter and the
        // executor see them.
        setProjectSysProps(((TaskImpl) task).getProperties());

        // a flag indicating if the task has been handed to the executor
        boolean success = false;
        try {
            // create the task's reporter
            Map props = new Hashtable();
            // The default format goes in first so that a "report.format" entry in the
            // configuration replaces it. Hashtable rejects null keys and values, so such entries
            // throw here and go through the failure cleanup.
            props.put(TestProjectItem.PROP_REPORT_FORMAT, StandAloneSysProps.REPORT_FORMAT.getValue());
            props.putAll(configuration);

            String reportFormat =(String) props.get(TestProjectItem.PROP_REPORT_FORMAT);
            // Only the exact value "junit.eclipse" selects the JUnit reporter; any other or
            // missing format uses FileReporter.
            if(TestProjectItem.REPORT_FORMAT_JUNIT_ECLIPSE.equals(reportFormat)) {
                reporter = new JUnitEclipseReporter(bundleContext, testExecutor, props);
            }
            else {
                reporter = new FileReporter(bundleContext, testExecutor, props);
            }

            // subscribe for the task execution events:
            EventManager.subscribe(this, new Object[] {testExecutor}, new Class[] {TestExecutorEvent.class});

            // execute the task (asynchronous):
            synchronized(lock) {
                // Reset before execute so that a READY or CLOSED reported during execute is
                // recorded and the wait below ends.
                executorReady = false;
            }
            // Subscription happens before this call so that no executor event is missed.
            testExecutor.execute(task);

            // operation successfull !
            success = true;


            // wait until the executor reports READY or CLOSED
            synchronized(lock) {
                // The flag is tested under the lock, so a notify sent before waiting is not lost;
                // the loop also absorbs spurious wakeups.
                while(!executorReady) {
                    lock.wait();
                }
            }
        }
        catch(Exception e) {
            // A failure during a restart would leave the restarting flag set, so it is reset here.
            // A failure while resetting is only logged, so the original exception is still the one
            // rethrown.
            if(RestartUtil.isRestarting()) {
                try {
                    // reset the restarting flag for testexecutor, interrupted by exception
                    RestartUtil.resetRestarting();
                }catch(Exception he) {
                    if(LogManager.isErrorEnabled()) {
                        LogManager.error("Failed to reset restarting!", he);
                    }
                }
            }

            throw e;
        }
        finally {
            // Cleanup happens here only if the task never reached the executor; otherwise onEvent
            // does it when READY or CLOSED arrives.
            if(!success) {
                // (once no task job is executed, perform additional clean-up)
                EventManager.unsubscribe(this);
                // restore system properties:
                restoreSysProps();
            }
        }
    }



    /**
     * Interrupts the execution of the task.
     * @throws ExecutionException
     */
    public void interrupt() throws ExecutionException {
        // The flag is only checked at the start of executeSync, so an interrupt before that call
        // makes it return without running anything.
        synchronized(this) {
            interrupted = true;
        }
        testExecutor.interrupt();
    }


    /**
     * Gets the {@link TestResult} obtained from the reporter once the task execution has finished.
     * @return the <code>TestResult</code> related with project (task) execution, or <code>null</code>
     * if the execution has not finished.
     */
    public TestResult getResult() {
        // Null until a READY or CLOSED event has been handled.
        return result;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.event.EventListener#onEvent(com.zalnoren.tee.execution.event.Event)
     */
    public int onEvent(Event event) {
        try {
            if(event instanceof TestExecutorStateEvent) {
                TestExecutorStateEvent tese =(TestExecutorStateEvent) event;
                try {
                    // Runs in try/finally so that cleanup and waking the waiting thread happen
                    // even if the reporter throws.
                    reporter.handleTestExecutorStateEvent(tese);
                }
                finally {
                    // (try to notify a task reporter as much as possible ...)

                    TestExecutorState state = tese.getTestExecutorState();
                    if(state == TestExecutorState.READY || state == TestExecutorState.CLOSED) {
                        // if the executor is in a ready state, this means that the task job has been executed

                        try {
                            // once the task is executed, additional clean-up is needed:
                            EventManager.unsubscribe(this);
                            // restore system properties:
                            restoreSysProps();

                            // close the reporter
                            reporter.close();
                            // and obtain the task test result
                            result = reporter.getResult();
                            // From here on any further event reaches a null reporter; the resulting
                            // exception is caught below and reported as -2.
                            reporter = null;
                        }
                        finally {
                            // the waiting thread is woken even if the clean-up above throws
                            synchronized(lock) {
                                // ... if there is a waiting synchronizing thread
                                executorReady = true;
                                // notify is enough because only executeSync waits on this lock.
                                lock.notify();
                            }
                        }
                    }
                }
            }
            else if(event instanceof TestLogEvent) {
                reporter.handleTestLogEvent((TestLogEvent) event);
            }
            else if(event instanceof TestStateEvent) {
                reporter.handleTestStateEvent((TestStateEvent) event);
            }
            else if(event instanceof TestCaseStateEvent) {
                reporter.handleTestCaseStateEvent((TestCaseStateEvent) event);
            }
            else if(event instanceof TaskEvent) {
                reporter.handleTaskEvent((TaskEvent) event);
            }
        }
        catch(Throwable thr) {

            String s = "Reporter problem: " + thr.getMessage();
            if(LogManager.isErrorEnabled()) {
                LogManager.error(s, thr);
            }

            // -2 signals a reporter failure; OK is returned otherwise.
            return -2;
        }

        return OK;
    }




    private synchronized boolean isInterrupted() {
        return interrupted;
    }




    private void setProjectSysProps(Dictionary props) {
        // Records the prior value of each overridden key, or null if it was unset, so that
        // restoreSysProps can put it back.
        oldSysProps.clear();

        Enumeration e = props.keys();
        while(e.hasMoreElements()) {
            Object key = e.nextElement();
            Object val = props.get(key);
            // the projects dir and auto properties are never overridden:
            if(key instanceof String && val instanceof String && isAllowedSysProp((String) key))  {
                String oldVal = System.getProperty((String) key);
                System.setProperty((String) key, (String) val);
                oldSysProps.put(key, oldVal);
            }
        }
    }


    private void restoreSysProps() {
        // May run on the event thread rather than the executeSync caller.
        synchronized(oldSysProps) { // to avoid synchronization problems during project execution
            Set entries = oldSysProps.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry =(Map.Entry) iterator.next();
                // A null prior value means the property was unset, so it is cleared instead of
                // set.
                if(entry.getValue() == null) {
                    System.clearProperty((String) entry.getKey());
                }
                else {
                    System.setProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }

            oldSysProps.clear();
        }
    }


    /**
     * True for every key except the projects dir and auto keys.
     */
    private static boolean isAllowedSysProp(String key) {
        return (!PROP_PROJECTS_DIR.equals(key) && !PROP_AUTO.equals(key));
    }


}
