/*
 * Streams a task's run to a listening socket as lines of %-tagged commands, and keeps the levels
 * of the ended test cases for the final verdict. The constructor connects and starts the inner
 * Session's daemon reader thread, which hands stop commands back to commandReceived, and that
 * interrupts the executor. Task start sends the number of test cases to expect, task end the run
 * time in milliseconds. The test logs write through the same Session, whose synchronized send
 * keeps lines from separate threads whole.
 */
package com.zalnoren.tee.report.impl;

import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.execution.manager.TestResult;
import com.zalnoren.tee.execution.manager.impl.TestResultImpl;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.report.JUnitEclipseSession;
import com.zalnoren.tee.report.JUnitEclipseSessionCommandListener;
import com.zalnoren.tee.report.TestLog;
import com.zalnoren.tee.report.TestLogFactory;
import com.zalnoren.tee.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * Reports a project to the JUnit view of the Eclipse IDE, which listens at the
 * <code>eclipse.server.host</code> and <code>eclipse.server.port</code> properties. The test logs
 * send each test through the session that this reporter puts into their properties; the view's
 * stop command interrupts the run.
 */
public class JUnitEclipseReporter extends AbstractReporter implements JUnitEclipseSessionCommandListener
{
    /**
     * Owns the socket; close() closes it.
     */
    private final Session session;

    /** The levels of the ended test cases. */
    private final ResultHolder result = new ResultHolder();

    /**
     * Wall-clock time of the task start, used for the %RUNTIME line; the synchronized task methods
     * guard it.
     */
    private long startTime;

    /** Zero-based index of the running pass. Reports show it plus one. */
    private int currentPass = 0;

    /**
     * Connects to the JUnit view.
     *
     * @throws IOException the view can't be reached
     */
    public JUnitEclipseReporter(BundleContext bundleContext, TestExecutor testExecutor, Map props) throws IOException
    {
        super(bundleContext, testExecutor, props);
        String host = (String) props.get(TestProjectItem.PROP_ECLIPSE_SERVER_HOST);
        String port = (String) props.get(TestProjectItem.PROP_ECLIPSE_SERVER_PORT);
        // The port is required, while a missing host falls back to localhost; a port that isn't a
        // number makes parseInt throw NumberFormatException.
        if (port == null)
        {
            throw new IllegalArgumentException(TestProjectItem.PROP_ECLIPSE_SERVER_PORT);
        }
        // Connecting here makes construction fail with IOException when nothing listens; the
        // Session starts its reader thread at once.
        session = new Session(new Socket(host != null ? host : "localhost", Integer.parseInt(port.trim())));
        // Registered before any test runs, so a stop read from the view reaches this reporter.
        session.addCommandListener(this);
        // Puts the session under the key where the test logs look for it.
        logProps.put(TestLogFactory.SESSION, session);
    }

    public void commandReceived(int command)
    {
        // Runs on the Session's reader thread, not on the run's thread; commands other than stop
        // are ignored.
        if (command == CMD_STOP)
        {
            try
            {
                testExecutor.interrupt();
            }
            catch (Exception e)
            {
                // A failed interrupt is only logged, so the reader thread keeps reading.
                if (LogManager.isErrorEnabled())
                {
                    LogManager.error("Failed to stop the run", e);
                }
            }
        }
    }

    protected synchronized void reportTaskStart(Task task)
    {
        startTime = System.currentTimeMillis();
        // The expected count is the number of test cases times the overloading option: 4 test
        // cases with overloading 3 announce 12.
        session.send("%TESTC  " + task.getTestCases().length * task.getOptions().getTcOverloading() + " v2");
    }

    protected synchronized void reportTaskEnd(Task task, boolean terminated)
    {
        // No space follows the tag: a run of 1500 ms sends "%RUNTIME1500".
        session.send("%RUNTIME" + (System.currentTimeMillis() - startTime));
        consoleLog(SEPARATOR_LINE);
        // An interrupted task reports INTERRUPTED whatever levels its test cases ended with.
        consoleLog("FINAL RESULT FOR " + task.getName() + ": "
                + (terminated ? "INTERRUPTED" : result.getGeneralLevel().getName().toUpperCase()));
    }

    protected void reportTestCaseStart(TestLog testLog)
    {
        // The pass index is zero-based, so the first pass prints as pass 1.
        dumpTestCaseStart(testLog.getTestCaseInfo().getId().getName(), currentPass + 1);
    }

    protected void reportTestCaseEnd(TestLog testLog, boolean interrupted)
    {
        // Each ended test case counts toward the general level that the task end and getResult
        // report.
        result.endTest(testLog.getLevel());
        dumpTestCaseEnd(testLog.getLevel());
    }

    protected void reportPassStart(Task task, int passNumber)
    {
        // Kept only to label the test case starts of this pass.
        currentPass = passNumber;
    }

    /**
     * Nothing is sent at the end of a pass.
     */
    protected void reportPassEnd(Task task, int passNumber)
    {
    }

    public TestResult getResult()
    {
        // The result carries only the general level, with null as its second argument.
        return new TestResultImpl(result.getGeneralLevel(), null);
    }

    public void close()
    {
        // Closing the socket also ends the reader thread's loop.
        session.close();
    }

    /**
     * A session with the JUnit view over a socket, in the view's line protocol.
     */
    private static final class Session implements JUnitEclipseSession, Runnable
    {
        /**
         * Incoming lines are matched against this tag without its padding, so ">STOP" followed by
         * anything counts.
         */
        private static final String STOP = ">STOP   ";

        private final Socket socket;
        private final PrintWriter out;
        /**
         * A Vector, so listeners can be added or removed while the reader thread walks a snapshot
         * of them.
         */
        private final Vector listeners = new Vector();
        /** The ids given to the tests. */
        private final Map ids = new HashMap();

        Session(Socket socket) throws IOException
        {
            this.socket = socket;
            // Auto-flush on println, so each sent line leaves at once; print alone doesn't flush.
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
            Thread reader = new Thread(this, "JUnit view session");
            // Daemon, so a reader blocked on the socket doesn't keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** Reads the view's commands until the socket closes. */
        public void run()
        {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // Reads until end of stream; closing the socket ends it with an IOException, which
                // ends the thread.
                for (String line; (line = in.readLine()) != null; )
                {
                    if (line.startsWith(STOP.trim()))
                    {
                        // A snapshot array, so a listener that removes itself during the callback
                        // doesn't disturb the loop.
                        Object[] all = listeners.toArray();
                        for (int i = 0; i < all.length; i++)
                        {
                            ((JUnitEclipseSessionCommandListener) all[i]).commandReceived(JUnitEclipseSessionCommandListener.CMD_STOP);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // the session is closed
            }
        }

        /**
         * Synchronized on the Session so lines from different threads don't interleave.
         */
        synchronized void send(String line)
        {
            out.println(line);
        }

        private synchronized String test(TestInfo testInfo)
        {
            Object id = ids.get(testInfo);
            if (id == null)
            {
                // Ids run 1, 2, 3 in order of first appearance, so the start, end and failure
                // lines of one test share an id.
                id = Integer.toString(ids.size() + 1);
                ids.put(testInfo, id);
            }
            // The method(class) form when both names are known, such as testAdd(CalcTest);
            // otherwise the test's plain name.
            String name = testInfo.getMethodName() != null && testInfo.getClassName() != null
                    ? testInfo.getMethodName() + '(' + testInfo.getClassName() + ')'
                    : testInfo.getName();
            // The payload is id,name, such as "1,testAdd(CalcTest)".
            return id + "," + name;
        }

        public void sendTestStart(TestInfo testInfo)
        {
            send("%TESTS  " + test(testInfo));
        }

        public void sendTestEnd(TestInfo testInfo)
        {
            send("%TESTE  " + test(testInfo));
        }

        public void sendFailure(TestInfo testInfo, Throwable throwable, String clsName, String msg)
        {
            // A null throwable gives an empty trace.
            sendFailure(testInfo, throwable, clsName, msg, trace(throwable));
        }

        public synchronized void sendFailure(TestInfo testInfo, Throwable throwable, String clsName, String msg, String trace)
        {
            // The method is synchronized so the failed line and its trace go out together; send
            // re-enters the same lock.
            send("%FAILED " + test(testInfo));
            sendTrace(trace);
        }

        public synchronized void sendError(TestInfo testInfo, Throwable throwable)
        {
            send("%ERROR  " + test(testInfo));
            sendTrace(trace(throwable));
        }

        private static String trace(Throwable throwable)
        {
            return throwable == null ? "" : Util.getStackTrace(throwable);
        }

        private void sendTrace(String trace)
        {
            // The trace block runs from %TRACES to %TRACEE; the trace text itself goes out with
            // print, and the next send flushes it.
            send("%TRACES ");
            out.print(trace);
            // The closing tag must start its own line, so a newline is added when the trace
            // doesn't end with one.
            send(trace.endsWith("\n") ? "%TRACEE " : "\n%TRACEE ");
        }

        public void addCommandListener(JUnitEclipseSessionCommandListener listener)
        {
            listeners.add(listener);
        }

        public void removeCommandListener(JUnitEclipseSessionCommandListener listener)
        {
            listeners.remove(listener);
        }

        public void close()
        {
            try
            {
                // Flushes pending output before closing; a failure to close is ignored.
                out.flush();
                socket.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
    }
}
