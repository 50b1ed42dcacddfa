/*
 * Runs an OSGi test case's tests on the caller's thread through reflection, reporting each start,
 * end and log to the RunnerListener. The constructor builds a tree of BaseTestInfo nodes, with a
 * root, one suite per object and one test per method, and execute walks it. setState and the
 * started and ended pair keep getState and getCurrentTest up to date for other threads. INTERRUPT
 * only sets a flag checked between tests, so a running test finishes first. RestartUtil's static
 * fields carry the pending suites and tests and the suite's level across a framework restart.
 */
package com.zalnoren.tee.tfw.osgi;

import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.tfw.runner.BaseTestInfo;
import com.zalnoren.tee.tfw.runner.Runner;
import com.zalnoren.tee.tfw.runner.RunnerListener;
import com.zalnoren.tee.tfw.runner.TestCaseAction;
import com.zalnoren.tee.tfw.runner.TestCaseState;
import com.zalnoren.tee.tfw.runner.log.Level;
import com.zalnoren.tee.tfw.runner.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Runs the tests of an OSGi test case: each object of the test case is a suite, and its public
 * no-argument methods named <code>test...</code>, in name order, are its tests. A test passes when
 * it returns, fails on an assertion error and errs on any other throwable.
 */
public class OsgiRunner implements Runner {

    private final RunnerListener listener;
    private final BaseTestInfo root;
    /** The suites' objects and their tests, suite by suite. */
    private Object[] objects;
    private BaseTestInfo[] suites;
    private Object bundleContext;

    /**
     * Read from other threads through getState, so writes go through the synchronized setState.
     */
    private TestCaseState state = TestCaseState.UNSTARTED;
    /**
     * Set by an INTERRUPT action from another thread; checked before each suite and each test.
     */
    private volatile boolean interrupted;
    /**
     * The node now running, or the parent of the one that just ended.
     */
    private volatile TestInfo current;

    public OsgiRunner(TestCaseInfo testCase, Object tcRoot, Object[] env, RunnerListener listener) {
        this.listener = listener;
        // A root that is an array gives one suite per element; any other root is a single suite.
        objects = tcRoot instanceof Object[] ? (Object[]) tcRoot : new Object[] {tcRoot};
        // The first environment element, if any, is what each suite's setBundleContext receives.
        bundleContext = env != null && env.length > 0 ? env[0] : null;
        root = new BaseTestInfo(null, testCase.getId().getName(), testCase.getTcClass(), null);
        suites = new BaseTestInfo[objects.length];
        for (int i = 0; i < objects.length; i++) {
            String className = objects[i].getClass().getName();
            // Suites are named by their object's class name; after a restart, pending suites are
            // matched by this name.
            suites[i] = new BaseTestInfo(root, className, className, null);
            Method[] tests = getTests(objects[i].getClass());
            // The new node isn't kept here; execute later reads the tests back as the suite's
            // children.
            for (int j = 0; j < tests.length; j++)
                new BaseTestInfo(suites[i], tests[j].getName(), className, tests[j].getName());
        }
    }

    /** The public no-argument test methods of the class, in name order. */
    private static Method[] getTests(Class cls) {
        List tests = new ArrayList();
        // getMethods returns only public methods, inherited ones included, so a test declared in a
        // superclass counts too.
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getName().startsWith("test") && methods[i].getParameterTypes().length == 0
                    && !Modifier.isStatic(methods[i].getModifiers()))
                tests.add(methods[i]);
        Method[] result = (Method[]) tests.toArray(new Method[tests.size()]);
        // getMethods has no fixed order, so sorting by name makes the run order repeatable: testA
        // runs before testB.
        Arrays.sort(result, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Method) a).getName().compareTo(((Method) b).getName());
            }
        });
        return result;
    }

    public void performAction(TestCaseAction action) {
        // EXECUTE runs every test on the caller's thread; INTERRUPT only raises the flag; DISPOSE
        // drops the objects, so no EXECUTE may follow it.
        if (action == TestCaseAction.EXECUTE)
            execute();
        else if (action == TestCaseAction.INTERRUPT)
            interrupted = true;
        else if (action == TestCaseAction.DISPOSE) {
            objects = null;
            bundleContext = null;
        }
    }

    /**
     * Runs the tests. RestartUtil keeps the suites and tests still pending, so that a test can ask
     * for a framework restart; after the restart only the pending ones run, the first of them (the
     * one that asked) while RestartUtil.isRestarting() still tells it so.
     */
    private void execute() {
        // Read once: while resuming, suites and tests missing from RestartUtil's pending lists are
        // skipped.
        boolean resuming = RestartUtil.isRestarting();
        List pendingSuites = resuming ? Arrays.asList(RestartUtil.pendingTestSuiteItems) : null;
        setState(TestCaseState.RUNNING);
        started(root);
        for (int i = 0; i < objects.length && !interrupted; i++) {
            if (resuming && !pendingSuites.contains(suites[i].getName()))
                continue;
            // Before each suite runs, the pending list becomes this suite and those after it: with
            // suites A, B and C, at B it holds B and C.
            RestartUtil.pendingTestSuiteItems = names(suites, i);
            Object object = objects[i];
            TestInfo[] tests = suites[i].getChildren();
            started(suites[i]);
            try {
                // When resuming, the suite's level from before the restart is logged again;
                // otherwise the stored level restarts at 0.
                if (resuming && RestartUtil.testClassResult != 0)
                    listener.logReceived(suites[i], new Log(Level.defaults()[RestartUtil.testClassResult], null, null));
                else
                    RestartUtil.testClassResult = 0;
                // Called only when the class declares it public or protected; a class without it
                // is skipped.
                invoke(object, "setBundleContext", new Class[] {BundleContext.class}, new Object[] {bundleContext});
                List pendingTests = resuming ? Arrays.asList(RestartUtil.pendingTestMethods) : null;
                for (int j = 0; j < tests.length && !interrupted; j++) {
                    if (resuming && !pendingTests.contains(tests[j].getName()))
                        continue;
                    // The same scheme as the suites: the pending tests are this one and those
                    // after it.
                    RestartUtil.pendingTestMethods = names(tests, j);
                    Level level = runTest(object, tests[j]);
                    // Raises testClassResult to this test's ordinal when compareDefaultLevels
                    // ranks it above the stored level, so the suite keeps its highest level across
                    // a restart.
                    if (Level.compareDefaultLevels(level, Level.defaults()[RestartUtil.testClassResult]))
                        RestartUtil.testClassResult = level.getOrdinal();
                    // The first test run after a restart is the one that asked for it; once it
                    // ends, later suites and tests run normally.
                    if (resuming) {
                        resuming = false;
                        RestartUtil.resetRestarting();
                    }
                }
            } catch (Throwable t) {
                // A throw from setBundleContext, or anything else that escapes the loop, is logged
                // on the suite, which still ends.
                listener.logReceived(suites[i], toLog(t));
            }
            ended(suites[i]);
        }
        ended(root);
        // INTERRUPTED whenever the flag was set, even if every test had already run.
        setState(interrupted ? TestCaseState.INTERRUPTED : TestCaseState.FINISHED);
    }

    /** The names of the tests from the index on. */
    private static String[] names(TestInfo[] tests, int from) {
        // from must not exceed the array's length; from equal to it gives an empty array.
        String[] names = new String[tests.length - from];
        for (int i = 0; i < names.length; i++)
            names[i] = tests[from + i].getName();
        return names;
    }

    private Level runTest(Object object, TestInfo test) {
        started(test);
        Log log;
        try {
            // setUp runs before each test and tearDown after it, even when the test throws; a
            // throw from tearDown replaces the test's own outcome.
            invoke(object, "setUp", new Class[0], null);
            try {
                // getMethod finds only public methods, like getTests, which picked them.
                object.getClass().getMethod(test.getMethodName(), new Class[0]).invoke(object, (Object[]) null);
            } finally {
                invoke(object, "tearDown", new Class[0], null);
            }
            // Reached only when setUp, the test and tearDown all returned.
            log = new Log(Level.PASSED, "Passed", null);
        } catch (Throwable t) {
            log = toLog(t);
        }
        // Each test gets exactly one log, then its end.
        listener.logReceived(test, log);
        ended(test);
        return log.getLevel();
    }

    /** An assertion error fails the test, any other throwable is an error. */
    private static Log toLog(Throwable t) {
        // Reflection wraps what the test threw, so the cause is unwrapped before it is classified.
        if (t instanceof InvocationTargetException)
            t = ((InvocationTargetException) t).getTargetException();
        // Any class whose name ends in AssertionFailedError also counts as a failure, whatever it
        // extends.
        boolean failed = t instanceof AssertionError || t.getClass().getName().endsWith("AssertionFailedError");
        // A null message becomes the text "null".
        return new Log(failed ? Level.FAILED : Level.ERROR, String.valueOf(t.getMessage()), t);
    }

    /**
     * Calls the named method of the object's class, public or protected, when the class has it.
     */
    private static void invoke(Object object, String name, Class[] types, Object[] args) throws Exception {
        // Walks up from the object's class; the first class that declares the method decides, and
        // if its method is neither public nor protected the call is skipped, not looked up
        // further.
        for (Class cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
            Method method;
            try {
                method = cls.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                continue;
            }
            if (Modifier.isPublic(method.getModifiers()) || Modifier.isProtected(method.getModifiers())) {
                // setAccessible lets a protected method, or one in a class that isn't public, be
                // called from here.
                method.setAccessible(true);
                // Exceptions thrown by the method arrive wrapped in InvocationTargetException,
                // which toLog unwraps.
                method.invoke(object, args);
            }
            return;
        }
    }

    private void started(TestInfo test) {
        current = test;
        listener.testStateChanged(test, RunnerListener.TEST_STARTED);
    }

    private void ended(TestInfo test) {
        listener.testStateChanged(test, RunnerListener.TEST_ENDED);
        // Moves current back up the tree.
        current = test.getParent();
    }

    private void setState(TestCaseState newState) {
        // Only the assignment is locked; the listener is called outside the lock.
        synchronized (this) {
            state = newState;
        }
        listener.stateChanged(newState);
    }

    public synchronized TestCaseState getState() {
        return state;
    }

    public TestInfo getTestsTree() {
        return root;
    }

    public TestInfo getCurrentTest() {
        return current;
    }
}
