/*
 * Scenarios that a client bundle runs against the TeeManager service, each ending in an
 * AssertionError when an expectation fails. Every scenario looks up the service, builds or names a
 * project, executes it as a job and polls the job until it ends. The helpers idle and await bound
 * each wait with a fixed number of sleeps. Recorder is a listener that keeps each job's states in
 * arrival order. Scenarios share the manager's queue, so queueAndCancel and eclipse wait for idle
 * first, and testsTree cancels its job before returning.
 */
package com.zalnoren.tee.it.client;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.execution.feature.FeatureMap;
import com.zalnoren.tee.execution.impl.TestExecutorImpl;
import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.JobStateEvent;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestEvent;
import com.zalnoren.tee.execution.manager.TestEventListener;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.execution.manager.TestResult;
import com.zalnoren.tee.execution.spi.TeeManagerSpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * A client bundle's use of the TeeManager service. Each scenario throws an AssertionError when
 * TEE does not do what it should.
 */
public final class Scenarios {

    private Scenarios() {
    }

    static void check(boolean condition, String message) {
        if (!condition)
            throw new AssertionError(message);
    }

    /**
     * Takes the service through its interface name; the returned object is used directly, with no
     * null check.
     */
    static TeeManager manager(BundleContext bc) {
        return (TeeManager) bc.getService(bc.getServiceReference(TeeManager.class.getName()));
    }

    /** Waits until no job is queued or running. */
    static void idle(TeeManager tee) throws InterruptedException {
        // At most 600 polls of 50 ms, about 30 s; after that it returns without failing even if
        // jobs remain.
        for (int i = 0; i < 600 && tee.getJobs().length > 0; i++)
            Thread.sleep(50);
    }

    /** Waits until the job has ended. */
    static Job await(Job job) throws InterruptedException {
        // Up to 600 polls of 100 ms, about 60 s; the check below then fails if the job reached
        // neither end state.
        for (int i = 0; i < 600 && job.getState() != Job.FINISHED && job.getState() != Job.CANCELLED; i++)
            Thread.sleep(100);
        check(job.getState() == Job.FINISHED || job.getState() == Job.CANCELLED, "job did not end");
        return job;
    }

    /** Records the job states that the listener sees, job by job. */
    static final class Recorder implements TestEventListener {
        /**
         * Both methods are synchronized because events can arrive on another thread while the
         * scenario reads the map.
         */
        final Map<Job, List<Integer>> states = new HashMap<Job, List<Integer>>();

        public synchronized void handleEvent(TestEvent e) {
            // Each event is taken to be a JobStateEvent, and the recorded value is the job's state
            // read when the event is handled.
            Job job = ((JobStateEvent) e).getJob();
            if (!states.containsKey(job))
                states.put(job, new ArrayList<Integer>());
            states.get(job).add(job.getState());
        }

        /**
         * Returns null for a job whose events were never seen.
         */
        synchronized List<Integer> of(Job job) {
            return states.get(job);
        }
    }

    public static void listing(BundleContext bc) {
        TeeManager tee = manager(bc);
        List<String> projects = new ArrayList<String>();
        for (TestProjectItem p : tee.listProjects())
            projects.add(p.getLocation());
        // Exactly one project, slow.xml, must be listed.
        check(projects.equals(Arrays.asList("slow.xml")), "projects: " + projects);
        List<String> cases = new ArrayList<String>();
        for (TestCaseItem tc : tee.listTestCases())
            cases.add(tc.getLocation());
        // containsAll together with size 4 means exactly these four locations, in any order.
        check(cases.containsAll(Arrays.asList("option.jar", "passing.jar", "slow.jar", "exploded")) && cases.size() == 4,
                "test cases: " + cases);
    }

    /** A dynamic project of one test case, whose events reach a listener. */
    public static void dynamicProject(BundleContext bc) throws Exception {
        TeeManager tee = manager(bc);
        Recorder recorder = new Recorder();
        tee.addListener(recorder);
        TestProjectItem project = tee.createProject(new TestCaseItem[] {tee.createTestCase("passing.jar", null)});
        Job job = await(tee.execute(project));
        tee.removeListener(recorder);
        check(job.getResult().getStatus() == TestResult.PASSED, "result " + job.getResult().getStatus());
        // A project made from test case items must report a result location containing
        // SystemProject.
        check(job.getResult().getLocation().contains("SystemProject"), "location " + job.getResult().getLocation());
        // Exactly three state events must arrive, in this order, and no others.
        check(recorder.of(job).equals(Arrays.asList(Job.WAITING, Job.RUNNING, Job.FINISHED)), "states " + recorder.of(job));
    }

    /** Jobs queue behind the running one; a queued job and the running one are cancelled. */
    public static void queueAndCancel(BundleContext bc) throws Exception {
        TeeManager tee = manager(bc);
        // Waits for an empty queue so that the first job below becomes the current one, as the
        // check after it expects.
        idle(tee);
        Recorder recorder = new Recorder();
        tee.addListener(recorder);
        Job first = tee.execute(tee.createProject("slow.xml"));
        Job second = tee.execute(tee.createProject("slow.xml"));
        TestProjectItem dynamic = tee.createProject(new TestCaseItem[] {tee.createTestCase("passing.jar", null)});
        Job third = tee.execute(dynamic);
        check(tee.getJobs().length == 3 && tee.getCurrentJob() == first, "jobs " + Arrays.asList(tee.getJobs()));
        // second is cancelled while it is still queued, so it must end CANCELLED without ever
        // having been RUNNING.
        second.cancel();
        while (first.getState() != Job.RUNNING)
            Thread.sleep(50);
        // With 200 ms tests, 500 ms lets a couple of tests finish before the running job is
        // cancelled, so its summary shows an interrupted run.
        Thread.sleep(500);
        first.cancel();
        // first must end before third can run, and third runs to completion because only first and
        // second were cancelled.
        await(first);
        await(third);
        await(second);
        tee.removeListener(recorder);
        check(first.getState() == Job.CANCELLED, "first " + first.getState());
        check(second.getState() == Job.CANCELLED && !recorder.of(second).contains(Job.RUNNING), "second " + recorder.of(second));
        check(third.getState() == Job.FINISHED && third.getResult().getStatus() == TestResult.PASSED, "third");
        try {
            // Cancelling a finished job must throw IllegalStateException; the AssertionError
            // thrown next is not caught by this catch clause.
            third.cancel();
            throw new AssertionError("a finished job was cancelled");
        } catch (IllegalStateException expected) {
        }
        // The job's result location is a directory that holds summary.html, read here as UTF-8.
        String summary = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(first.getResult().getLocation(), "summary.html").toPath()), "UTF-8");
        check(summary.contains("INTERRUPTED"), "summary of the cancelled run: " + summary);
    }

    /** A project file that can't be parsed gives an error result with the reason. */
    public static void brokenProject(BundleContext bc) throws Exception {
        TeeManager tee = manager(bc);
        Job job = await(tee.execute(tee.createProject("broken.xml")));
        check(job.getResult().getStatus() == 4, "status " + job.getResult().getStatus());
        check(job.getResult().getMessage().contains("Unable to parse project"), job.getResult().getMessage());
    }

    /**
     * Project options become system properties for the run and are restored; overloading runs the
     * test case twice a pass; the run configuration overrides the duration, in passes or in time.
     */
    public static void optionsAndDuration(BundleContext bc) throws Exception {
        TeeManager tee = manager(bc);
        // The property is cleared before each run so that the count read afterwards comes from
        // that run alone.
        System.clearProperty("it.runs");
        TestProjectItem project = tee.createProject("option.xml");
        Job job = await(tee.execute(project));
        check(job.getResult().getStatus() == TestResult.PASSED, "result " + job.getResult().getStatus());
        // The option must be restored after the run, not left set as a system property.
        check(System.getProperty("it.option") == null, "it.option left set");
        check(Integer.getInteger("it.runs") == 6, "runs " + System.getProperty("it.runs"));
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(TestProjectItem.PROP_RUN_UNIT, TestProjectItem.UNIT_PASS);
        config.put(TestProjectItem.PROP_RUN_VALUE, Long.valueOf(1));
        project.setConfiguration(config);
        System.clearProperty("it.runs");
        await(tee.execute(project));
        // One pass gives 2 runs, two runs of the test case for one pass.
        check(Integer.getInteger("it.runs") == 2, "runs " + System.getProperty("it.runs"));
        // The same map is changed and set again, so only the duration unit and value differ from
        // the previous run.
        config.put(TestProjectItem.PROP_RUN_UNIT, TestProjectItem.UNIT_MS);
        config.put(TestProjectItem.PROP_RUN_VALUE, Long.valueOf(500));
        project.setConfiguration(config);
        System.clearProperty("it.runs");
        long start = System.currentTimeMillis();
        await(tee.execute(project));
        // A 500 ms duration must take at least that long and give more than the 2 runs of a single
        // pass.
        check(System.currentTimeMillis() - start >= 500 && Integer.getInteger("it.runs") > 2, "runs " + System.getProperty("it.runs"));
    }

    /** The tests tree and the current test of a running project. */
    public static void testsTree(BundleContext bc) throws Exception {
        TeeManager tee = manager(bc);
        // Assumes the service object also implements TeeManagerSpi.
        TestExecutor executor = ((TeeManagerSpi) tee).getTestExecutor();
        Job job = tee.execute(tee.createProject("slow.xml"));
        TestCaseInfo tc = null;
        // Polls for up to 100 × 50 ms, about 5 s, until a test case is current.
        for (int i = 0; i < 100 && tc == null; i++) {
            Thread.sleep(50);
            tc = executor.getCurrentTestCase();
        }
        check(tc != null, "no current test case");
        // The wait lets a test start, so a current test is expected.
        Thread.sleep(300);
        TestInfo current = executor.getCurrentTest();
        check(current != null && current.getName().startsWith("test"), "current " + current);
        TestInfo root = ((TestExecutorImpl) executor).getTestsTree(tc);
        // The root must have one child, and that child must have ten children.
        check(root.isRoot() && root.getChildren().length == 1 && root.getChildren()[0].getChildren().length == 10,
                "tree " + root);
        // Cancelled and awaited so that later scenarios do not queue behind this job.
        job.cancel();
        await(job);
    }

    /** The features of the target answer from the running framework. */
    public static void features(BundleContext bc) {
        FeatureMap features = ((TeeManagerSpi) manager(bc)).getTestExecutor().getFeatures();
        // Each pair is a feature name and a value that must match. A leading "!" negates: "!No
        // such VM" matches, while "!" plus the real VM name must not.
        String[][] matching = {
            {"arch", bc.getProperty(Constants.FRAMEWORK_PROCESSOR)},
            {"os.name", bc.getProperty(Constants.FRAMEWORK_OS_NAME)},
            {"jvm.name", System.getProperty("java.vm.name")},
            {"jvm.name", "!No such VM"},
            {"configadmin", "true"},
            {"transactionman", "false"},
            {"sys.prop", "java.version=" + System.getProperty("java.version")},
            {"service.reg", "org.osgi.service.cm.ConfigurationAdmin"},
            {"req.class", "java.lang.String"},
            {"security.algorithm", "SHA-256"},
            {"security", "false"},
        };
        for (String[] m : matching)
            check(features.match(m[0], m[1]), m[0] + " does not match " + m[1] + ": " + features.get(m[0]));
        String[][] mismatching = {
            {"jvm.name", "!" + System.getProperty("java.vm.name")},
            {"os.name", "NoSuchOS"},
            {"req.class", "no.such.Type"},
            {"security.algorithm", "NoSuchAlgorithm"},
            {"service.reg", "no.such.Service"},
        };
        for (String[] m : mismatching)
            check(!features.match(m[0], m[1]), m[0] + " matches " + m[1]);
    }

    /**
     * Runs the test case named by it.eclipse.testcase in two passes to the Eclipse JUnit view at
     * the port it.eclipse.port; returns the job's result.
     */
    public static TestResult eclipse(BundleContext bc) throws Exception {
        TeeManager tee = manager(bc);
        // Waits for an empty queue so this job runs at once instead of behind another.
        idle(tee);
        TestProjectItem project = tee.createProject(new TestCaseItem[] {
            tee.createTestCase(System.getProperty("it.eclipse.testcase"), null)});
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(TestProjectItem.PROP_REPORT_FORMAT, TestProjectItem.REPORT_FORMAT_JUNIT_ECLIPSE);
        config.put(TestProjectItem.PROP_ECLIPSE_SERVER_HOST, "127.0.0.1");
        // The port is passed as the property's string, and the host is the loopback address.
        config.put(TestProjectItem.PROP_ECLIPSE_SERVER_PORT, System.getProperty("it.eclipse.port"));
        config.put(TestProjectItem.PROP_RUN_UNIT, TestProjectItem.UNIT_PASS);
        config.put(TestProjectItem.PROP_RUN_VALUE, Long.valueOf(2));
        project.setConfiguration(config);
        return await(tee.execute(project)).getResult();
    }
}
