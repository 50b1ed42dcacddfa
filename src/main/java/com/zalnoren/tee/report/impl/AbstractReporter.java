/*
 * Base reporter that turns executor, test case, log and task events into calls to abstract report
 * hooks, and keeps at most one current TestLog at a time. A RUNNING test case event copies
 * logProps, adds two flags, creates the log through the testing framework's factory (falling back
 * to SimpleTestLog) and stores it in currentTestLog. FINISHED or INTERRUPTED clears the field,
 * then interrupts, flushes and closes the log before reportTestCaseEnd. Log and state events
 * arriving in between are forwarded to the stored log. currentTestLog is only read or written
 * inside synchronized(this) blocks, while calls on the log itself run outside the lock.
 */
package com.zalnoren.tee.report.impl;

import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.TestExecutorState;
import com.zalnoren.tee.execution.event.TaskEvent;
import com.zalnoren.tee.execution.event.TestCaseStateEvent;
import com.zalnoren.tee.execution.event.TestExecutorStateEvent;
import com.zalnoren.tee.execution.event.TestLogEvent;
import com.zalnoren.tee.execution.event.TestStateEvent;
import com.zalnoren.tee.execution.manager.impl.StandAloneSysProps;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.report.Reporter;
import com.zalnoren.tee.report.TestLog;
import com.zalnoren.tee.report.TestLogFactory;
import com.zalnoren.tee.tfw.TestingFramework;
import com.zalnoren.tee.tfw.runner.TestCaseState;
import com.zalnoren.tee.tfw.runner.log.Level;
import com.zalnoren.tee.util.Id;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * A Reporter represents a class that accepts {@link TestExecutorStateEvent}s fired by a {@link TestExecutor}
 * and uses them to create the result log.
 */
public abstract class AbstractReporter implements Reporter
{
    /** The number of characters to print when printing Separator Line */
    private static final int SEPARATOR_CHAR_COUNT = 50;

    /** The separator character */
    private static final char SEPARATOR_CHAR = '-';

    /** The 'Executing' string start point to print test start information */
    private static final String EXEC = "Executing";

    /** The body of the separator line used to print information */
    protected static final String SEPARATOR_LINE = separatorLine(SEPARATOR_CHAR_COUNT, SEPARATOR_CHAR);

    /** Bundle context of this tool bundle */
    protected final BundleContext bundleContext;

    /** The test executor */
    protected final TestExecutor testExecutor;

    /** The log properties used in Log creation */
    protected final Map logProps;

    /**
     * True when the REPORT_FULLLOGS property is false; it is handed to every new test log as the
     * NO_LOG property.
     */
    protected final boolean nolog;

    /** The current test log */
    protected TestLog currentTestLog;

    /**
     * Constructs a Reporter working for the passed {@link TestExecutor}.
     *
     * @param bundleContext bundle context
     * @param testExecutor the test executor
     * @param logProps     the log properties used in log creation
     */
    public AbstractReporter(BundleContext bundleContext, TestExecutor testExecutor, Map logProps)
    {
        // Each argument is checked in turn and the first null one raises NullPointerException
        // carrying its name, so these fields are never null afterwards.
        if (bundleContext == null)
        {
            throw new NullPointerException("bundleContext");
        }
        if (testExecutor == null)
        {
            throw new NullPointerException("testExecutor");
        }
        if (logProps == null)
        {
            throw new NullPointerException("logProps");
        }

        this.bundleContext = bundleContext;
        this.testExecutor = testExecutor;
        this.logProps = logProps;
        // The property is read once here and held for the lifetime of this reporter.
        this.nolog = !StandAloneSysProps.REPORT_FULLLOGS.getBooleanValue();
    }

    /**
     * Handles a test executor state event
     */
    public void handleTestExecutorStateEvent(TestExecutorStateEvent event)
    {
        // States other than RUNNING, TERMINATED and FINISHED are ignored; TERMINATED and FINISHED
        // both end the task and differ only in the terminated flag passed to reportTaskEnd.
        TestExecutorState state = event.getTestExecutorState();
        if (TestExecutorState.RUNNING.equals(state))
        {
            reportTaskStart(event.getTask());
        }
        else if (TestExecutorState.TERMINATED.equals(state))
        {
            reportTaskEnd(event.getTask(), true);
        }
        else if (TestExecutorState.FINISHED.equals(state))
        {
            reportTaskEnd(event.getTask(), false);
        }
    }

    /**
     * Handles a test log event
     */
    public void handleTestLogEvent(TestLogEvent event)
    {
        TestCaseInfo tci = event.getTestCaseInfo();

        TestLog testLog;
        // The field is copied under the lock and the log is called outside it, so a slow write
        // does not hold up a test case start or end on another thread.
        synchronized (this)
        {
            testLog = currentTestLog;
        }

        if (testLog != null)
        {
            try
            {
                testLog.handleLogEvent(event);
            }
            catch (Exception e)
            {
                // A failure inside the log is reported and swallowed so that event delivery
                // continues.
                if (LogManager.isErrorEnabled())
                {
                    LogManager.error("Error writing TC log for " + tci.getId(), e);
                }
            }
        }
        else
        {
            if (LogManager.isInfoEnabled())
            {
                LogManager.info("Log request for test without project or of uknown TFW type: " + tci.getId() +
                        " TFW: " + tci.getTfwId());
            }
            // Without a current log, the event's log info goes to standard output rather than
            // being dropped.
            consoleLog(event.getLogInfo().toString());
        }
    }

    /**
     * Handles a test state event
     */
    public void handleTestStateEvent(TestStateEvent event)
    {
        TestCaseInfo tci = event.getTestCaseInfo();

        TestLog tl;
        synchronized (this)
        {
            tl = currentTestLog;
        }

        if (tl != null)
        {
            try
            {
                tl.handleStateEvent(event);
            }
            catch (Exception e)
            {
                if (LogManager.isErrorEnabled())
                {
                    LogManager.error("Error writing TC start for " + tci.getId(), e);
                }
            }
        }
        else
        {
            // Unlike log events, a state event without a current log is only noted in the
            // framework log and not printed.
            if (LogManager.isInfoEnabled())
            {
                LogManager.info("Test state request for test without project or of uknown TFW type: " + tci.getId() +
                        " TFW: " + tci.getTfwId());
            }
        }
    }

    /**
     * Handles a test case state event
     */
    public void handleTestCaseStateEvent(TestCaseStateEvent event)
    {
        TestCaseState state = event.getTestCaseState();
        if (TestCaseState.RUNNING.equals(state))
        {
            TestLog testLog;

            TestCaseInfo tci = event.getTestCaseInfo();

            // The duplicate check and the assignment share one lock, so two concurrent RUNNING
            // events cannot both create a log; the second is reported and dropped.
            synchronized (this)
            {
                if(currentTestLog != null)
                {
                    if (LogManager.isErrorEnabled())
                    {
                        LogManager.error("The test case was already started! " + event);
                    }
                    return;
                }

                // A fresh copy per test case leaves the shared logProps unchanged when the two
                // flags are added; Hashtable rejects null keys and values, so logProps must
                // contain none.
                Map properties = new Hashtable(logProps);
                properties.put(TestLogFactory.NO_LOG, nolog?Boolean.TRUE:Boolean.FALSE);

                properties.put(TestLogFactory.C_LOG, StandAloneSysProps.DUMP_ALLLOGS.getBoolean());

                testLog = createTestLog(tci, properties);
                currentTestLog = testLog;
            }
            reportTestCaseStart(testLog);
        }
        else if (TestCaseState.FINISHED.equals(state) || TestCaseState.INTERRUPTED.equals(state))
        {
            TestLog testLog;

            // Taking the log and clearing the field in one locked step means only one end event
            // closes a given log; a repeated FINISHED or INTERRUPTED is reported as already
            // stopped.
            synchronized (this)
            {
                if (currentTestLog == null)
                {
                    if (LogManager.isErrorEnabled())
                    {
                        LogManager.error("The test case was already stopped! " + event);
                    }
                    return;
                }

                testLog = currentTestLog;
                currentTestLog = null;
            }

            boolean interrupted = TestCaseState.INTERRUPTED.equals(state);

            // mark the test log as interrupted
            if(interrupted)
            {
                // The interruption is marked on the log before its streams are flushed and closed.
                testLog.interrupt();
            }

	        testLog.flush();
            testLog.close();
 
            // reportTestCaseEnd receives a log whose streams have already been closed.
            reportTestCaseEnd(testLog, interrupted);
        }
    }

    /**
     * Handles a task event
     */
    public void handleTaskEvent(TaskEvent event)
    {
        // Only pass start and pass end are handled; any other type is ignored.
        int eventType = event.getType();
        if(TaskEvent.EVENT_TYPE_PROJECT_PASS_START == eventType)
        {
            reportPassStart(event.getTask(), event.getPassNumber());
        }
        else if(TaskEvent.EVENT_TYPE_PROJECT_PASS_END == eventType)
        {
            reportPassEnd(event.getTask(), event.getPassNumber());
        }
    }

    protected abstract void reportTaskStart(Task task);
    protected abstract void reportTaskEnd(Task task, boolean terminated); 

    protected abstract void reportTestCaseStart(TestLog testLog);
    protected abstract void reportTestCaseEnd(TestLog testLog, boolean interrupted);

    protected abstract void reportPassStart(Task task, int passNumber);
    protected abstract void reportPassEnd(Task task, int passNumber);

    /**
     * Any Throwable from finding the factory or from newTestLog is caught. Both the
     * missing-factory path and the failure path print a message and fall back to SimpleTestLog, so
     * the test case gets a log unless the factory itself returns null.
     */
    protected TestLog createTestLog(TestCaseInfo tci, Map properties)
    {
        try
        {
            TestLogFactory tlf = findTestLogFactory(tci);
            if(tlf == null)
            {
                String msg = "Failed to find TestLogFactory for: " + tci.getId().getName() +
                    " - will dump all on console";
                consoleLog(msg);
                if (LogManager.isWarnEnabled())
                {
                    // No exception exists on this path, so warn is given null as the throwable.
                    LogManager.warn(msg, null);
                }
                return new SimpleTestLog(this, tci, properties);
            }
            return tlf.newTestLog(this, tci, properties);
        }
        catch (Throwable thr)
        {
            String msg = "Failed to create test log for: " + tci.getId().getName() +
                    " - will dump all on console";
            consoleLog(msg);
            if (LogManager.isErrorEnabled())
            {
                LogManager.error(msg, thr);
            }
        }

        return new SimpleTestLog(this, tci, properties);
    }

    protected TestLogFactory findTestLogFactory(TestCaseInfo tci)
    {
        Id tfwId = tci.getTfwId();

        TestingFramework tfw;
        // An id the executor does not know yields null here, and createTestLog treats that as a
        // missing factory.
        tfw = testExecutor.getTestingFramework(tfwId);
        if(tfw != null)
        {
            return tfw.getTestLogFactory();
        }
        return null;
    }

    /**
     * All console output of this class goes through this method, so a subclass can override it to
     * redirect that output.
     */
    public void consoleLog(String s)
    {
        System.out.println(s);
    }

    protected void dumpTestCaseStart(String name, int pass)
    {
        // The width is "Executing", a space and the name, but never less than 50; for example, a
        // 60-character name gives 70 dashes, while a 10-character name gives 20, which is raised
        // to 50.
        int length = name.length() + EXEC.length() + 1;
        length = length < SEPARATOR_CHAR_COUNT ? SEPARATOR_CHAR_COUNT: length;

        String line = separatorLine(length);
        consoleLog("");
        consoleLog(line);
        consoleLog(EXEC + " \"" +  name + "\" - pass " + pass);
        consoleLog(line);
        consoleLog("");
    }

    protected void dumpTestCaseEnd(Level level)
    {
        consoleLog("");
        consoleLog("Test status: " + level.getName());
    }

    public void close()
    {
        // do nothing
    }

    private static String separatorLine(int length)
    {
        // The 50-character case reuses the prebuilt SEPARATOR_LINE instead of building a new
        // string.
        if(length == SEPARATOR_CHAR_COUNT)
        {
            return SEPARATOR_LINE;
        }

        return separatorLine(length, SEPARATOR_CHAR);
    }

    private static String separatorLine(int length, char separatorChar)
    {
        // A length of 0 gives an empty string, while a negative length makes the StringBuffer
        // constructor throw NegativeArraySizeException.
        StringBuffer tmp = new StringBuffer(length);
        for(int i=0; i<length; i++)
        {
            tmp.append(separatorChar);
        }
        return tmp.toString();
    }
}
