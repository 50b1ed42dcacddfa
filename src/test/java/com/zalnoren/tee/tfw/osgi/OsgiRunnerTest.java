/*
 * Drives OsgiRunner on in-memory suite objects and checks, through a listener that records events
 * as text, the order of tests, levels, setup calls and interruption. Tests are expected in name
 * order, with setBundleContext called once and setUp and tearDown around each test. Interrupting
 * during a test stops the run before any later test.
 */
package com.zalnoren.tee.tfw.osgi;

import static org.junit.Assert.assertEquals;

import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.execution.impl.TestCaseInfoImpl;
import com.zalnoren.tee.tfw.runner.RunnerListener;
import com.zalnoren.tee.tfw.runner.TestCaseAction;
import com.zalnoren.tee.tfw.runner.TestCaseState;
import com.zalnoren.tee.tfw.runner.log.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleContext;

public class OsgiRunnerTest {

    /** Records the runner's events as text. */
    static final class Recorder implements RunnerListener {
        final List<String> events = new ArrayList<String>();

        public void logReceived(TestInfo test, Log log) {
            events.add(test.getName() + ":" + log.getLevel().getName());
        }

        public void testStateChanged(TestInfo test, int state) {
            // Any state other than TEST_STARTED is recorded as an end with "-".
            events.add((state == TEST_STARTED ? "+" : "-") + test.getName());
        }

        public void stateChanged(TestCaseState state) {
            events.add(state.toString());
        }
    }

    /**
     * testB throws this and is expected at level Failed, while testC's IllegalStateException is
     * expected at Error.
     */
    public static class AssertionFailedError extends Error {
    }

    /** setBundleContext first, protected setUp and tearDown around each test. */
    public static class Suite {
        final List<String> calls = new ArrayList<String>();

        public void setBundleContext(BundleContext bc) {
            calls.add("context");
        }

        protected void setUp() {
            calls.add("setUp");
        }

        protected void tearDown() {
            calls.add("tearDown");
        }

        public void testB() {
            throw new AssertionFailedError();
        }

        public void testA() {
        }

        public void testC() {
            throw new IllegalStateException();
        }

        /**
         * Not counted as a test: the tree check expects three tests, so this method and helper are
         * left out.
         */
        public void testWithArgument(int i) {
        }

        public void helper() {
        }
    }

    public static class Interrupting {
        /**
         * Static so that test1 can reach the runner running it.
         */
        static OsgiRunner runner;

        public void test1() {
            runner.performAction(TestCaseAction.INTERRUPT);
        }

        public void test2() {
        }
    }

    static TestCaseInfoImpl testCase() throws Exception {
        Map<String, String> mf = new HashMap<String, String>();
        mf.put("TestCase-Name", "tc");
        mf.put("TestCase-Version", "1.0.0");
        mf.put("TFW-Name", "Osgi R4.2 matcher");
        mf.put("TFW-Version", "1.0.0");
        // The manifest headers give the test case name tc used in the events.
        return new TestCaseInfoImpl(new URL("file:/tc.jar"), mf, null);
    }

    @Test
    public void runsTestsInNameOrderWithTheirLevels() throws Exception {
        Recorder recorder = new Recorder();
        Suite suite = new Suite();
        OsgiRunner runner = new OsgiRunner(testCase(), suite, new Object[] {null}, recorder);
        runner.performAction(TestCaseAction.EXECUTE);
        String name = Suite.class.getName();
        // Declared B, A, C but expected A, B, C, with the suite's class and the test case
        // bracketing the tests.
        assertEquals("[Running, +tc, +" + name + ", +testA, testA:Passed, -testA, +testB, testB:Failed, -testB, "
                + "+testC, testC:Error, -testC, -" + name + ", -tc, Finished]", recorder.events.toString());
        assertEquals("[context, setUp, tearDown, setUp, tearDown, setUp, tearDown]", suite.calls.toString());
        assertEquals(TestCaseState.FINISHED, runner.getState());
        assertEquals(3, runner.getTestsTree().getChildren()[0].getChildren().length);
    }

    @Test
    public void interruptStopsBeforeTheNextTest() throws Exception {
        Recorder recorder = new Recorder();
        // Two suite objects are given, but the expected events contain only Interrupting's test1,
        // with no test2 and nothing from Suite.
        Interrupting.runner = new OsgiRunner(testCase(), new Object[] {new Interrupting(), new Suite()},
                new Object[] {null}, recorder);
        Interrupting.runner.performAction(TestCaseAction.EXECUTE);
        String name = Interrupting.class.getName();
        // The interrupt is issued during test1, which still ends Passed, and the run ends
        // Interrupted.
        assertEquals("[Running, +tc, +" + name + ", +test1, test1:Passed, -test1, -" + name + ", -tc, Interrupted]",
                recorder.events.toString());
        assertEquals(TestCaseState.INTERRUPTED, Interrupting.runner.getState());
    }
}
