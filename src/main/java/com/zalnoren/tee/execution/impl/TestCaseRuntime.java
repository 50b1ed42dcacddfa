/*
 * TestCaseRuntime runs one test case from setup to teardown. Execute calls setUp, which finds the
 * testing framework, builds configuration data and a command session from it, loads the test case
 * library and root object, and creates a runner with this object as its listener. The runner is
 * then told to execute, and tearDown always follows: it disposes the runner and library, undoes
 * and closes the setup session, and uninstalls every bundle whose id is above the baseline
 * recorded before setup. Runner events come back through the listener methods and go to the
 * dispatcher, while setup failures are sent to it as a synthetic one-test session. The runner,
 * library, session and baseline fields are shared state, and most of the methods that touch them
 * are synchronized.
 */
package com.zalnoren.tee.execution.impl;

import com.zalnoren.tee.config.ConfigConstants;
import com.zalnoren.tee.config.command.CommandSession;
import com.zalnoren.tee.config.command.impl.CommandSessionBuilder;
import com.zalnoren.tee.execution.Dispatcher;
import com.zalnoren.tee.execution.TargetException;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.execution.manager.impl.ProjectBuilder;
import com.zalnoren.tee.execution.manager.impl.StandAloneSysProps;
import com.zalnoren.tee.execution.osgi.OsgiLibrary;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.tfw.TestingFramework;
import com.zalnoren.tee.tfw.runner.BaseTestInfo;
import com.zalnoren.tee.tfw.runner.Runner;
import com.zalnoren.tee.tfw.runner.RunnerException;
import com.zalnoren.tee.tfw.runner.RunnerFactory;
import com.zalnoren.tee.tfw.runner.RunnerListener;
import com.zalnoren.tee.tfw.runner.TestCaseAction;
import com.zalnoren.tee.tfw.runner.TestCaseState;
import com.zalnoren.tee.tfw.runner.log.Level;
import com.zalnoren.tee.tfw.runner.log.Log;
import com.zalnoren.tee.tree.TreeList;
import com.zalnoren.tee.util.Id;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * TC runtime.
 * 
 * TestCaseRuntime sets up, runs and tears down a single test case and forwards the runner events to the dispatcher.
 * 
 */
public class TestCaseRuntime implements RunnerListener {
    
    //equinox specific tc activation constants
    private static final String EQUINOX_TEST_TYPE = "EquinoxTest";
    /**
     * Manifest key whose value lists the test classes, separated by commas, when the class
     * attribute is the Equinox test type.
     */
    private static final String EQUINOX_ALL_TESTS_CLASSES_TAG = "EquinoxAllTests-Classes";
    private static final String EQUINOX_ALL_TESTS_CLASSES_SEPARATOR = ",";
    
    private final TestCaseInfo testCase;
    private final TestExecutorImpl testExecutor;
    private final Dispatcher dispatcher;
    
    /**
     * Highest bundle id installed before setup; in tearDown, any bundle with a larger id is
     * treated as left behind by the run and is uninstalled.
     */
    private long lastBundleId;
    
    /**
     * Command session built from the configuration data; non-null only from setUp until tearDown
     * undoes and closes it.
     */
    private CommandSession targetSetupSession;
    
    /**
     * Holds the resolved test case library; set by loadTestCase and released by tearDown or
     * dispose.
     */
    private TestExecutorImpl.LibraryContainer tcLib;
    
    /**
     * Non-null only between a successful factory call in setUp and the end of tearDown, so it
     * doubles as the "run in progress" marker.
     */
    private Runner runner;
    
    /**
     * Create a new test case runtime
     * @param testCase test case
     * @param testExecutor test executor
     * @param dispatcher dispatcher
     */
    public TestCaseRuntime(TestCaseInfo testCase, TestExecutorImpl testExecutor, Dispatcher dispatcher) {
        if (testCase == null) {
            throw new NullPointerException("testCase");
        }
        if (testExecutor == null) {
            throw new NullPointerException("testExecutor");
        }
        if (dispatcher == null) {
            throw new NullPointerException("dispatcher");
        }
        // Every event of the run goes through the dispatcher, so a dispatcher that is already
        // stopped is refused up front.
        if (dispatcher.isStopped()) {
            throw new IllegalArgumentException("Dispatcher is stopped");
        }
        
        this.testCase = testCase; 
        this.testExecutor = testExecutor;
        this.dispatcher = dispatcher;
        // Initial baseline only; setUp recomputes it just before any setup work.
        this.lastBundleId = getLastBundleId();
    }
    
    /**
     * {@inheritDoc}
     */
    public final TestCaseInfo getTestCase() {
        return testCase;
    }
    
    /**
     * {@inheritDoc}
     */
    synchronized public void interrupt() throws RunnerException {
        if (runner != null) {
            runner.performAction(TestCaseAction.INTERRUPT);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    final public synchronized TestCaseState getState() {
        // UNSTARTED is reported both before setUp and after tearDown has cleared the runner.
        return (runner != null ? runner.getState() : TestCaseState.UNSTARTED);
    }
    
    /**
     * @return tc runner
     */
    final public synchronized Runner getRunner() {
        return runner;
    }
    
    /**
     * {@inheritDoc}
     */
    final public void execute() {
        // The runner is set only between setUp and tearDown, so a call made while a run is under
        // way is refused.
        if (getRunner() != null) {
            throw new IllegalStateException("Execution already in progress");
        }
        // Tells apart setup failures, which are reported through the dispatcher, from runner
        // failures, which are only logged.
        boolean setupSuccessful = false;
        try {
            setUp();
            setupSuccessful = true;
            
            if (StandAloneSysProps.DUMP_TCSTATUS.getBooleanValue()) {
                System.out.println(testCase.toString());
            }
            
            getRunner().performAction(TestCaseAction.EXECUTE);
        } catch (Exception e) {
            if (!setupSuccessful) {
                // setUp wraps failures in TargetException, so the cause carries the real message;
                // a feature-mismatch text turns the report into SKIPPED rather than ERROR.
                Throwable exc = (e.getCause() != null ? e.getCause() : e);
                Log log;
                if (exc.toString().lastIndexOf("Test case required feature mismatch:") != -1) {
                    log = new Log(Level.SKIPPED, "Not resolved required feature", exc);
                } else {
                    log = new Log(Level.ERROR, "Problem in TC setup", exc);
                    if (LogManager.isErrorEnabled()) {
                        LogManager.error("Unable to setup TC(" + testCase.getId() + ")!", exc);
                    }   
                }
                performErrorLogSession(log);
            } else {
                if (LogManager.isErrorEnabled()) {
                    LogManager.error("Runner error!" + testCase.getId() + ")!", e);
                }
            }
        } finally {
            // Runs even when setUp failed partway, so a library or session it had already created
            // is still released.
            tearDown();
        }
    }

    /**
     * Releases only the library; the runner and setup session are left to tearDown.
     */
    synchronized public void dispose() throws RunnerException {
        if (tcLib != null) {
            tcLib.dispose();
            tcLib = null;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void logReceived(TestInfo testInfo, Log logInfo) {
        // A dispatcher failure is logged and swallowed, so it never propagates back into the
        // runner; the two methods below follow the same rule.
        try {
            dispatcher.fireTestLogEvent(testCase, testInfo, logInfo);
        } catch (TargetException exc) {
            if (LogManager.isErrorEnabled()) {
                LogManager.error("Error in Dispatcher.fireTestLogEvent()!", exc);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void testStateChanged(TestInfo test, int state) {
        try {
            dispatcher.fireTestStateEvent(testCase, test, state);
        } catch (TargetException exc) {
            if (LogManager.isErrorEnabled()) {
                LogManager.error("Error in Dispatcher.fireTestStateEvent()!", exc);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void stateChanged(TestCaseState state) {
        try {
            dispatcher.fireTestCaseStateEvent(testCase, state);
        } catch (TargetException exc) {
            if (LogManager.isErrorEnabled()) {
                LogManager.error("Error in Dispatcher.fireTestCaseStateEvent()!", exc);
            }
        }
    }
    
    //fakes a single test session only publishing the log (any caught err.)
    private void performErrorLogSession(Log log) {
        try {
            // The events follow a fixed order: RUNNING, TEST_STARTED, an empty NONE log, the real
            // log, TEST_ENDED, FINISHED.
            dispatcher.fireTestCaseStateEvent(testCase, TestCaseState.RUNNING);
            // The single synthetic test is named after the test case id, so the logged failure is
            // attached to this test case.
            TestInfo ti = new BaseTestInfo(null, testCase.getId().toString(), null, null);
            dispatcher.fireTestStateEvent(testCase, ti, TEST_STARTED);
            dispatcher.fireTestLogEvent(testCase, ti, new Log(Level.NONE, null, null));
            dispatcher.fireTestLogEvent(testCase, ti, log);
            dispatcher.fireTestStateEvent(testCase, ti, TEST_ENDED);
            dispatcher.fireTestCaseStateEvent(testCase, TestCaseState.FINISHED);
        } catch (TargetException te) {
            if (LogManager.isErrorEnabled()) {
                LogManager.error("Unexpected error! Test case: " + testCase.getId() + ")!", te);
            }
        }
    }
    
    /*
     * Configures, creates and starts the test case runner.
     */
    protected synchronized void setUp() throws TargetException {
        
        // Taken right before the session and the library are loaded, so bundles they install count
        // as suspects in tearDown.
        lastBundleId = getLastBundleId();
        
        Id tfwId = testCase.getTfwId();
        TestingFramework tfw = testExecutor.getTestingFramework(tfwId);
        // Without a framework there is no runner factory, so setup cannot continue.
        if (tfw == null) {
            throw new TargetException("Unable to find TFW (\"" + tfwId + "\") for tc \"" + 
                    testCase.getId() + "\"!");
        }
        TreeList configurationData;
        try {
            configurationData = ProjectBuilder.buildConfigurationData(tfw, testCase);
            // When no configuration data is built, no session is created and the runner receives
            // null configuration.
            if (configurationData != null) {
                TreeList osgiData = configurationData.getSublist(ConfigConstants.CONFIG);
                CommandSessionBuilder sessionBuilder = testExecutor.getConfigSessionBuilder();
                targetSetupSession = sessionBuilder.newSession();
                sessionBuilder.buildSession(targetSetupSession, osgiData, testCase);
            }
        } catch (Exception e) {
            throw new TargetException("Failed to build test configuration data", e);
        }
        
        // Called with false before the test case is loaded, and with true after the runner exists
        // and again at the end of tearDown.
        PackageRefresher.refreshPackages(false);
        
        RunnerFactory factory = tfw.getRunnerFactory();
        // loadTestCase must come first: it sets tcLib, which loadEnvironment needs; reversed,
        // loadEnvironment throws IllegalStateException.
        Object tcRoot = loadTestCase();
        Object[] env = loadEnvironment();
        runner = factory.newRunner(testCase, tcRoot, configurationData, env, this);
        
        PackageRefresher.refreshPackages(true);
        
        // UNSTARTED is fired once the runner exists, before execute sends EXECUTE.
        dispatcher.fireTestCaseStateEvent(testCase, TestCaseState.UNSTARTED);
    }    
    
    /*
     * Destroys the test case runner.
     */
    protected synchronized void tearDown() {
        
        if (runner != null) {
            try {                
                runner.performAction(TestCaseAction.DISPOSE);
            } catch (Throwable t) {
                if (LogManager.isErrorEnabled()) {
                    LogManager.error("Error while disposing runner!", t);
                }
            } finally {
                // Cleared even if dispose throws, so getState falls back to UNSTARTED and execute
                // can run again.
                runner = null;
            }
        }
        
        if (tcLib != null) {
            try {
                tcLib.dispose();
            } catch (Throwable t) {
                if (LogManager.isErrorEnabled()) {
                    LogManager.error("Error while disposing test case!", t);
                }
            } finally {
                tcLib = null;
            }
        }
        
        List bundleIds = null;
        try {
            // Suspects are listed before undoAll. A bundle that an undo reinstalls gets a fresh id
            // and is therefore not in the list, while bundles that the undo removes are skipped
            // later because getBundle returns null.
            bundleIds = listTheSuspects(lastBundleId);
            if (targetSetupSession != null) {
                try {
                    targetSetupSession.undoAll();
                } finally {
                    targetSetupSession.close();
                    targetSetupSession = null;
                }
            }
        } catch (Throwable t) {
            if (LogManager.isErrorEnabled()) {
                LogManager.error("Unexpected error!", t);
            }
        } finally {
            if (bundleIds != null) {
                // In finally, so leftover bundles are removed even when undoing or closing the
                // session fails.
                punishTheGuiltyOnes(bundleIds);
            }
        }
        
        try {
            // A refresh failure at the end of teardown is ignored.
            PackageRefresher.refreshPackages(true);
        } catch (Exception e) {
            //not really harmfull
        }
    }
    
    private Object loadTestCase() throws TargetException {
        // The library is resolved only when none is held, so it is resolved again only after
        // tearDown or dispose clears it.
        if (tcLib == null) {
            URL jarUrl = testCase.getJarUrl();
            tcLib = testExecutor.resolveLibrary(jarUrl);
        }
        
        OsgiLibrary lib = tcLib.getLibrary();

        if (LogManager.isDebugEnabled()) {
            LogManager.debug("[OSGi TE] Trying the OSGi specific TC activation: ");
        }

        // A test case service published by the library takes precedence; the manifest is consulted
        // only when none is returned.
        Object tcCore = lib.getTestCaseService();
        
        if (tcCore == null) {
            if (LogManager.isDebugEnabled()) {
                LogManager.debug("failed - using the default activation method.");
            }
            try {
               String tcClass = (String) lib.getLibraryManifest().get(
                       TestCaseInfo.ATR_CLASS);
               
               // The order of the checks matters: a class attribute equal to the Equinox type
               // (ignoring case) wins, then a test-case list attribute, then a single class. For
               // example, class "equinoxtest" with classes "a.B, c.D" yields an array of two
               // objects.
               if (EQUINOX_TEST_TYPE.equalsIgnoreCase(tcClass)) {                  
                   tcCore = loadEquinoxManyTests(lib,  
                           (String) lib.getLibraryManifest().
                           get(EQUINOX_ALL_TESTS_CLASSES_TAG));                   
               } else if (lib.getLibraryManifest().get(TestCaseInfo.ATR_TCS) != null) {
            	   tcCore = loadEquinoxManyTests(lib,  
                           (String) lib.getLibraryManifest().
                           get(TestCaseInfo.ATR_TCS));
               } else {
            	   tcCore = lib.createObject(tcClass);
               }
            } catch (Exception e) {
                // Keeps the original message so the failure report in execute shows it.
                throw new TargetException(e.getMessage(), e);
            }
        } else {            
            if (LogManager.isDebugEnabled()) {
                LogManager.debug("succeeded.", null);
            }
        }
        
        return tcCore;
    }
    
    /**
     * Creates one object per comma-separated class name, trimming each name. StringTokenizer skips
     * empty tokens, so "a.B,,c.D" gives two objects. A null list makes the StringTokenizer
     * constructor throw NullPointerException, which loadTestCase wraps.
     */
    private static Object loadEquinoxManyTests(OsgiLibrary lib, String tests) throws Exception{
        StringTokenizer st = new StringTokenizer(tests, EQUINOX_ALL_TESTS_CLASSES_SEPARATOR);
        int n = st.countTokens();
        
        Object[] objects = new Object[n];
        
        for (int i = 0; i < objects.length; i++) {
            objects[i] = lib.createObject(st.nextToken().trim());
        }
        
        return objects;
    }
    
    private Object[] loadEnvironment() {
        // Depends on loadTestCase having set tcLib, which is why setUp calls it first.
        if (tcLib == null) {
            throw new IllegalStateException(
            "Test case must be deployed before it's bundle context can be obtained!");
        }
        BundleContext bc = getTestCaseBundleContext(tcLib.getLibrary());
        if (bc == null) {
            throw new IllegalStateException("Failed to obtain test case's bundle context!");
        }
        // The runner factory receives these three values in this order: bundle context, features,
        // library.
        return new Object[] {
            bc,
            testExecutor.getFeatures(),
            tcLib.getLibrary()
        };
    }
    
    /**
     * Returns null when the library has no content bundle or when the reflective call fails for
     * any reason.
     */
    private static BundleContext getTestCaseBundleContext(OsgiLibrary library) {
        Bundle tcBundle = library.getContentBundle();
        if (tcBundle == null) {
            return null;
        }
        BundleContext bc = null;
        try {
            // The method is looked up reflectively, so a Bundle lacking getBundleContext yields
            // null here and loadEnvironment reports the failure.
            Method m = Bundle.class.getMethod("getBundleContext", null);
            bc = (BundleContext) m.invoke(tcBundle, null);
        } catch (Throwable t) {}
        return bc;
    }
    
    private long getLastBundleId() {
        long lastId = 0;
        // Takes the largest id among all installed bundles; it stays 0 when no bundle has a higher
        // id.
        Bundle[] bundles = testExecutor.getOsgiTarget().getBundleContext().getBundles();
        for (int i = 0; i < bundles.length; i++) {
            if (bundles[i].getBundleId() > lastId) {
                lastId = bundles[i].getBundleId();
            }
        }
        return lastId;
    }
    
    private List listTheSuspects(long lastBundleId) {
        BundleContext bc = testExecutor.getOsgiTarget().getBundleContext();
        List bundleIds = new Vector();
        Bundle[] bundles = bc.getBundles();
        for (int i = 0; i < bundles.length; i++) {
            // Example: with a baseline of 42 and bundles 40, 43 and 45 installed, only 43 and 45
            // are returned.
            if (bundles[i].getBundleId() <= lastBundleId) {
                //old bundle
                continue;
            }
            if (LogManager.isDebugEnabled()) {
                LogManager.debug("Bundle \"" + bundles[i].getLocation() + "\" may have left " +
                        "after the TC execution...");
            }
            bundleIds.add(new Long(bundles[i].getBundleId()));
        }
        return bundleIds;
    }
    
    private void punishTheGuiltyOnes(List bundleIds) {
        BundleContext bc = testExecutor.getOsgiTarget().getBundleContext();
        int n = bundleIds.size();
        for (int i = 0; i < n; i++) {
            long bundleId = ((Long) bundleIds.get(i)).longValue();
            Bundle bundle = bc.getBundle(bundleId);
            // Null means the bundle is gone already, for example because undoAll removed it.
            if (bundle == null) {
                //already uninstalled
                continue;
            }
            if (LogManager.isWarnEnabled()) {
                LogManager.warn("Bundle \"" + bundle.getLocation() + "\" has left " +
                        "after the TC execution! We'll uninstall it...");
            }
            try {
                // Each failure is logged on its own and the loop goes on to the remaining ids.
                bundle.uninstall();
            } catch (Throwable t) {
                if (LogManager.isErrorEnabled()) {
                    LogManager.error("Problem while uninstalling bundle \"" + bundle.getLocation() +
                            "\"!", t);
                }
            }
        }
    }
}
