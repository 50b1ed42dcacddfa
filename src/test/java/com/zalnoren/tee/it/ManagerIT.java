/*
 * A single work folder and embedded Felix are set up once for the class: three test case bundles,
 * a manifest-only folder under testcases and a one-test-case project are written, then the
 * framework is started and the client bundle installed. Most tests call a public static method of
 * the client's Scenarios class by reflection, passing the client's BundleContext, so each check
 * runs inside the framework. felix, fw and client are shared by all tests, and tests that add a
 * project file delete it in a finally block. startsAndStopsInFelix instead starts a second
 * framework of its own.
 */
package com.zalnoren.tee.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalnoren.tee.it.cases.OptionTests;
import com.zalnoren.tee.it.cases.PassingTests;
import com.zalnoren.tee.it.cases.SlowTests;
import com.zalnoren.tee.it.client.Scenarios;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * TEE in an embedded Felix, driven through the TeeManager service by a client bundle.
 */
public class ManagerIT {

    private static Felix felix;
    private static Framework fw;
    private static Bundle client;

    @BeforeClass
    public static void start() throws Exception {
        // The Felix constructor deletes target/it/manager first, so every class run starts from an
        // empty work folder and a fresh felix-cache.
        felix = new Felix("manager");
        // With empty headers, testCase adds Import-Package: org.osgi.framework; null entries puts
        // only the class and its inner classes into the jar.
        felix.testCase("passing", PassingTests.class, "", null);
        felix.testCase("slow", SlowTests.class, "", null);
        felix.testCase("option", OptionTests.class, "", null);
        // A folder holding only a manifest with a symbolic name, beside the jars, with no classes
        // and no TestCase headers.
        felix.write("testcases/exploded/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: it.exploded\n");
        // Pass-counted with duration 1; project() appends tunit min, timeout 5 and the single
        // slow.jar test case.
        felix.project("slow", "<punit>pass</punit><duration>1</duration>", "<location>slow.jar</location>");
        // start() installs every jar of target/felix/bundle in sorted name order and starts them
        // only once all are installed.
        fw = felix.start();
        // Must follow start(): the client jar imports the TEE packages, which the running
        // framework's bundles provide.
        client = felix.client(fw);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only the shared framework; the start/stop test stops its own.
        Felix.stop(fw);
    }

    /** Runs a scenario of the client bundle. */
    static Object scenario(Bundle client, String name) throws Throwable {
        try {
            // The class is loaded through the client bundle, so its imports are wired to the
            // framework's TEE packages rather than the test class path; the scenario must be a
            // public static method taking a BundleContext.
            return client.loadClass(Scenarios.class.getName()).getMethod(name, BundleContext.class)
                    .invoke(null, client.getBundleContext());
        } catch (InvocationTargetException e) {
            // Unwrapping makes JUnit report the scenario's own AssertionError or exception instead
            // of the reflection wrapper.
            throw e.getTargetException();
        }
    }

    @Test
    public void startsAndStopsInFelix() throws Exception {
        // A second framework over its own work folder and cache, so stopping TEE here does not
        // touch the shared one.
        Framework own = new Felix("startstop").start();
        BundleContext bc = own.getBundleContext();
        assertNotNull(bc.getAllServiceReferences("com.zalnoren.tee.execution.manager.TeeManager", null));
        assertNotNull(bc.getAllServiceReferences("com.zalnoren.tee.tfw.TestingFramework", null));
        Bundle tee = null;
        // If several bundles have this symbolic name, the last one listed is kept.
        for (Bundle b : bc.getBundles())
            if ("com.zalnoren.tee".equals(b.getSymbolicName()))
                tee = b;
        assertEquals(Bundle.ACTIVE, tee.getState());
        // Stopping the bundle leaves it RESOLVED, and neither service may be registered
        // afterwards.
        tee.stop();
        assertEquals(Bundle.RESOLVED, tee.getState());
        assertNull(bc.getAllServiceReferences("com.zalnoren.tee.execution.manager.TeeManager", null));
        assertNull(bc.getAllServiceReferences("com.zalnoren.tee.tfw.TestingFramework", null));
        Felix.stop(own);
    }

    @Test
    public void listsProjectsAndTestCases() throws Throwable {
        scenario(client, "listing");
    }

    @Test
    public void runsDynamicProject() throws Throwable {
        scenario(client, "dynamicProject");
    }

    @Test
    public void queuesAndCancelsJobs() throws Throwable {
        scenario(client, "queueAndCancel");
    }

    @Test
    public void brokenProjectGivesErrorResult() throws Throwable {
        // The XML breaks off after the name element, so this project cannot be parsed.
        felix.write("projects/broken.xml", "<project tree:modelref=\"project\"><name>broken</name>");
        try {
            scenario(client, "brokenProject");
        } finally {
            new File(felix.projects, "broken.xml").delete();
        }
    }

    @Test
    public void projectOptionsAndDuration() throws Throwable {
        // Duration 3 with tcOverloading 2 and tcGC; OptionTests passes only if it.option is "on"
        // and no system property tee.sa.osgi.auto is set, so the project's option of that name
        // must not reach the system properties, and it counts each run in it.runs.
        felix.write("projects/option.xml", "<project tree:modelref=\"project\"><name>option</name><execution>"
                + "<punit>pass</punit><duration>3</duration><tunit>min</tunit><timeout>5</timeout>"
                + "<tcOverloading>2</tcOverloading><tcGC>true</tcGC>"
                + "<testcases><testcase><location>option.jar</location></testcase></testcases></execution>"
                + "<options><option><name>it.option</name><value>on</value></option>"
                + "<option><name>it.empty</name><value></value></option>"
                + "<option><name>tee.sa.osgi.auto</name><value>true</value></option></options></project>");
        try {
            scenario(client, "optionsAndDuration");
        } finally {
            new File(felix.projects, "option.xml").delete();
        }
    }

    @Test
    public void testsTreeAndCurrentTest() throws Throwable {
        scenario(client, "testsTree");
    }
}
