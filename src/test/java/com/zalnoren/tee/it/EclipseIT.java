package com.zalnoren.tee.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tee.it.cases.FailingTests;
import com.zalnoren.tee.it.cases.SlowTests;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * The junit.eclipse format, reported to the stand-in of the Eclipse JUnit view (stubs/junitview)
 * run in its own JVM as a user runs it.
 */
public class EclipseIT {

    /**
     * Started once in start() and stopped in stop(); every test shares this framework and its
     * client bundle.
     */
    private static Felix felix;
    private static Framework fw;
    private static Bundle client;

    @BeforeClass
    public static void start() throws Exception {
        felix = new Felix("eclipse");
        felix.testCase("failing", FailingTests.class, "", null);
        felix.testCase("slow", SlowTests.class, "", null);
        fw = felix.start();
        client = felix.client(fw);
    }

    @AfterClass
    public static void stop() throws Exception {
        Felix.stop(fw);
    }

    /** The stand-in of the view, and the lines it prints. */
    static final class View {
        final Process process;
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        final int port;

        View() throws Exception {
            // The argument 0 and stderr merged into stdout mean the port comes from the first
            // output line rather than from a fixed value.
            process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    "target/classes", "junitview.JUnitView", "0").redirectErrorStream(true).start();
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            // Read before the reader thread starts, so the constructor blocks until the port is
            // known; a first line ending ":51234" gives port 51234.
            String first = out.readLine();
            port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
            Thread reader = new Thread() {
                public void run() {
                    try {
                        for (String line; (line = out.readLine()) != null; )
                            lines.add(line);
                    } catch (Exception e) {
                        // the view ended
                    }
                }
            };
            // A daemon, so a view that never closes its output cannot keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        void type(String line) throws Exception {
            OutputStream in = process.getOutputStream();
            in.write((line + "\n").getBytes("UTF-8"));
            in.flush();
        }

        boolean printed(String prefix) {
            // Iterating a synchronized list needs its lock held by hand; without it the reader
            // thread could add a line mid-loop.
            synchronized (lines) {
                for (String line : lines)
                    if (line.startsWith(prefix))
                        return true;
            }
            return false;
        }

        int count(String prefix) {
            int n = 0;
            synchronized (lines) {
                for (String line : lines)
                    if (line.startsWith(prefix))
                        n++;
            }
            return n;
        }
    }

    /**
     * Status comes back through reflection on the scenario result's getStatus method, so this
     * class needs no compile-time type for the result.
     */
    static int run(String testCase, int port) throws Throwable {
        System.setProperty("it.eclipse.testcase", testCase);
        System.setProperty("it.eclipse.port", String.valueOf(port));
        Object result = ManagerIT.scenario(client, "eclipse");
        Method status = result.getClass().getMethod("getStatus");
        status.setAccessible(true);
        return (Integer) status.invoke(result);
    }

    @Test
    public void reportsTheRunToTheView() throws Throwable {
        View view = new View();
        try {
            PrintStream out = System.out;
            ByteArrayOutputStream console = new ByteArrayOutputStream();
            // System.out is captured to read the pass messages and is restored in finally even
            // when the run throws.
            System.setOut(new PrintStream(console, true));
            int status;
            try {
                status = run("failing.jar", view.port);
            } finally {
                System.setOut(out);
            }
            // Gives the reader thread time to collect the last lines the view prints after the run
            // returns.
            Thread.sleep(200);
            assertEquals(4, status);
            String printed = console.toString();
            int second = printed.indexOf("Executing \"failing\" - pass 2");
            assertTrue(printed, printed.indexOf("Executing \"failing\" - pass 1") >= 0 && second > 0);
            // Finding no "pass 1" after the start of pass 2 shows that the passes ran in order, 1
            // then 2.
            assertEquals(printed, -1, printed.indexOf("pass 1", second));
            String all = String.join("\n", view.lines);
            assertTrue(all, view.printed("%TESTC  1 v2"));
            assertTrue(all, view.printed("%TESTS  ") && view.printed("%TESTE  "));
            assertTrue(all, all.contains("%FAILED ") && all.contains(",testFails(" + FailingTests.class.getName() + ")"));
            assertTrue(all, all.contains("%ERROR  ") && all.contains("java.lang.IllegalStateException: boom"));
            assertTrue(all, view.printed("%TRACES ") && view.printed("%TRACEE "));
            assertTrue(all, view.printed("%RUNTIME"));
        } finally {
            view.process.destroy();
        }
    }

    @Test
    public void stopCommandInterruptsTheRun() throws Throwable {
        final View view = new View();
        try {
            new Thread() {
                public void run() {
                    try {
                        // Polls every 20 ms until the first test has ended, then types the stop
                        // command into the view's input.
                        while (view.count("%TESTE  ") < 1)
                            Thread.sleep(20);
                        view.type(">STOP   ");
                    } catch (Exception e) {
                        // the test fails below
                    }
                }
            }.start();
            run("slow.jar", view.port);
            Thread.sleep(200);
            // Fewer than 10 ended tests shows the run stopped early, and %RUNTIME shows the view
            // still got the run's end.
            assertTrue(String.join("\n", view.lines), view.count("%TESTE  ") < 10);
            assertTrue(view.printed("%RUNTIME"));
        } finally {
            view.process.destroy();
        }
    }

    @Test
    public void viewNotListeningGivesErrorResult() throws Throwable {
        // Binding port 0 and closing the socket yields a port with nothing listening on it, and
        // the run must still return status 4.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        assertEquals(4, run("failing.jar", port));
    }
}
