package com.zalnoren.tee.execution.impl;

import com.zalnoren.tee.config.command.impl.CommandSessionBuilder;
import com.zalnoren.tee.execution.Dispatcher;
import com.zalnoren.tee.execution.ExecutionException;
import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.TargetException;
import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.TestExecutorState;
import com.zalnoren.tee.execution.TestInfo;
import com.zalnoren.tee.execution.feature.FeatureMap;
import com.zalnoren.tee.execution.osgi.OsgiLibrary;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.tfw.TestingFramework;
import com.zalnoren.tee.tfw.runner.RunnerException;
import com.zalnoren.tee.util.Id;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;

/**
 * <p>An OSGi implementation of the <code>TestExecutor</code> interface.</p>
 *
 * <p>The implementation is thread-safe.</p>
 *
 * @see com.zalnoren.tee.execution.TestExecutor
 */
public class TestExecutorImpl implements TestExecutor {
    /** Resource location of the proxy bundle that is installed to provide the library service. */
    private static final String PROXY_LOCATION = "/com.zalnoren.mbs.tee.core.proxy.jar";
    /** The OSGi target. */
    private final OsgiTarget target;
    /**
     * The dispatcher that redirects events from the remote
     * side to the local one.
     */
    private final Dispatcher dispatcher;
    /** Current task runtime. */
    private TaskRuntime run;
    /** The session builder for obtaining command sessions for config system. */
    private final CommandSessionBuilder configSessionBuilder;
    /** Tracker that tracks instances of <code>TestingFramework</code> registered in the OSGi service registry. */
    private ServiceTracker testingFrameworksTracker;
    /** Lock used for synchronizing operations with trackers. */
    private final Object trackersLock = new Object();

    /**
     * Creates new <code>TestExecutorImpl</code>.
     *
     * @param target the OSGi target
     * @throws TargetException an unrecoverable error occurred while initializing a command session builder for the config system
     */
    public TestExecutorImpl(OsgiTarget target) throws TargetException {
        // The null check comes first so that no dispatcher is started and no tracker is opened for
        // a null target.
        if (target == null)
            throw new NullPointerException("target");
        this.target = target;
        dispatcher = new LocalDispatcherImpl();
        dispatcher.start(this);
        configSessionBuilder = new CommandSessionBuilder(target);
        // The tracker has no customizer. It is opened right away so that getTestingFramework can
        // see frameworks that are already registered. close() closes it and sets it to null.
        testingFrameworksTracker = new ServiceTracker(target.getBundleContext(), TestingFramework.class.getName(), null);
        testingFrameworksTracker.open();
    }

    /**
     * Sets the task to be executed and executes the task.
     *
     * @param task a task that specifies the tests that should be run and other options that determine the run process
     * @throws ExecutionException unrecoverable problem occured
     *
     * @see com.zalnoren.tee.execution.TestExecutor#execute(com.zalnoren.tee.execution.Task)
     */
    public void execute(Task task) throws ExecutionException {
        //log that we've been asked to run a new task
        if (LogManager.isDebugEnabled())
            LogManager.debug("[OSGi TE] Received EXECUTE command: " + task.toString(), null);
        // synchronize upon the runner itself
        synchronized(this) {
            // check for state validity
            checkStateReachability(TestExecutorState.RUNNING);
            // create the new run (for diposal and reporting)
            run = new TaskRuntime(task, this, dispatcher);
            // start the run (initialize and run the task)
            boolean success = false;
            // run is assigned before start(). If start() fails for any reason, including unchecked
            // exceptions, the finally block clears run so the executor reports READY again.
            try {
                run.start();
                success = true;
            }
            catch (TargetException exc) {
                // Only TargetException is wrapped here. Other exceptions pass through unchanged,
                // but they still clear run.
                throw new ExecutionException(exc);
            }
            finally {
                if (!success)
                    run = null;
            }
        }
    }

    /**
     * Interrupts the testing process.
     *
     * @throws ExecutionException unrecoverable exception occurred while trying to interrupt the testing process
     *
     * @see com.zalnoren.tee.execution.TestExecutor#interrupt()
     */
    public void interrupt() throws ExecutionException {
        // log that we've been asked to interrupt the current run
        if (LogManager.isDebugEnabled())
            LogManager.debug("[OSGi TE] Received INTERRUPT command.", null);
        // synchronize
        synchronized(this) {
            // check if there's something to interrupt
            if (run != null) {
                // interrupt the run
                try {
                    // When there is no current run, interrupting does nothing.
                    run.interrupt();
                } catch (RunnerException exc) {
                    throw new ExecutionException(exc);
                }
            }
        }
    }

    /**
     * Gets the task that is currently being executed.
     *
     * @return task that is running, <code>null</code> if the task isn't running or there's no task to return
     *
     * @see com.zalnoren.tee.execution.TestExecutor#getTask()
     */
    public synchronized Task getTask() {
        return (run == null ? null: run.getTask());
    }

    /**
     * Gets the current state of the OSGi runner.
     *
     * @return executor's current state
     *
     * @see com.zalnoren.tee.execution.TestExecutor#getState()
     */
    public synchronized TestExecutorState getState() {
        // A missing run always means READY. Both a finished run and a failed start therefore
        // return the executor to READY.
        return (run == null ? TestExecutorState.READY: run.getState());
    }

    /**
     * Gets information about the features of the executor.
     *
     * @return the features of the executor; <code>null</code> if no information can be returned
     *
     * @see com.zalnoren.tee.execution.TestExecutor#getFeatures()
     */
    public FeatureMap getFeatures() {
        return target.getFeatureMap();
    }

    /**
     * Gets the current test case that is about to be run, whose teardown phase is running, or just finished.
     * If there's no current test case this method must return <code>null</code>.
     *
     * @return the current test case of this executor or <code>null</code> if its state is {@link TestExecutorState#READY READY} or {@link TestExecutorState#ERROR ERROR}
     * of there's no current test case
     *
     * @see com.zalnoren.tee.execution.TestExecutor#getCurrentTestCase()
     */
    public synchronized TestCaseInfo getCurrentTestCase() {
        return (run != null ? run.getCurrentTestCase(): null);
    }

    /**
     * Called by the current task runtime when the task run is finished and it wants to be removed.
     * Called only by the task runtime that's currently running the task.
     */
    public synchronized void taskRunFinished() {
        // run is cleared before the event fires, so the event always carries READY. A failure to
        // fire is swallowed so the runtime is still removed.
        run = null;
        try {
            dispatcher.fireExecutorStateEvent(getState());
        }
        catch (TargetException exc) {}
        // TODO: log?
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.TestExecutor#getTestingFramework(com.zalnoren.tee.util.Id)
     */
    public TestingFramework getTestingFramework(Id tfwId) {
        // This uses trackersLock rather than this, so lookups do not wait for execute() or other
        // executor calls. tfwId must not be null.
        synchronized (trackersLock) {
            if (testingFrameworksTracker == null)
                throw new IllegalStateException("Test executor has been closed!");
            Object[] tfws = testingFrameworksTracker.getServices();
            // getServices() returns null when no frameworks are tracked.
            if (tfws == null)
                return null;
            // Selection rule: an exact version match returns at once. Otherwise the smallest
            // version above the requested one wins, and lower versions are never chosen. For
            // example, asking for 1.2.0 with 1.0.0, 1.5.0 and 2.0.0 registered returns 1.5.0.
            // Asking for 3.0.0 returns null.
            TestingFramework closestGreaterTfw = null;
            String name = tfwId.getName();
            Version version = tfwId.getVersion();
            for (int i = 0; i < tfws.length; i++) {
                TestingFramework tfw = (TestingFramework)tfws[i];
                Id registeredId = tfw.getId();
                if (name.equals(registeredId.getName())) {
                    Version registeredVersion = registeredId.getVersion();
                    int compare = registeredVersion.compareTo(version);
                    if (compare == 0)
                        return tfw; // found the one!
                    else if (compare > 0) {
                        // Replace the candidate only when this version is lower than the current
                        // candidate, so the closest greater version is kept.
                        if (closestGreaterTfw == null || closestGreaterTfw.getId().getVersion().compareTo(registeredVersion) > 0) {
                            closestGreaterTfw = tfw;
                        }
                    }
                }
            }
            return closestGreaterTfw;
        }
    }

    /**
     * Gets the tests tree for the given initialized SUF test case.
     *
     * @param testCase information about the SUF test case
     * @return information about the tree of tests
     * @throws Exception unrecoverable error occured while fetching the tests
     *
     * @see com.zalnoren.tee.execution.TestExecutor#getTestsTree(com.zalnoren.tee.execution.TestCaseInfo)
     */
    public synchronized TestInfo getTestsTree(TestCaseInfo testCase) throws Exception {
        if (run == null)
            throw new ExecutionException("There is no running task!");
        return run.getTestsTree(testCase);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.TestExecutor#getCurrentTest()
     */
    public synchronized TestInfo getCurrentTest() throws Exception {
        if (run == null)
            return null;
        else
            return run.getCurrentTest();
    }

    /**
     * Closes the <code>TestExecutorImpl</code>. Closes the testing frameworks tracker, stops the dispatcher and drops the current task run.
     *
     * @see com.zalnoren.tee.execution.TestExecutor#close()
     */
    public void close() {
        // The tracker is closed first under its own lock. The null value then makes
        // getTestingFramework throw IllegalStateException. A repeated close skips this step.
        synchronized (trackersLock) {
            if (testingFrameworksTracker != null) {
                testingFrameworksTracker.close();
                testingFrameworksTracker = null;
            }
        }
        synchronized (this) {
            // check whether the CLOSED state is reachable; failures are ignored
            // TODO: log errors?
            try {
                // The CLOSED reachability check does not block closing. A failed check is ignored
                // and shutdown continues whatever the current state.
                checkStateReachability(TestExecutorState.CLOSED);
            }
            catch (ExecutionException exc) {}

            // stop and close the dispatcher
            dispatcher.stop();
            // The run is interrupted and dropped. After this, getState reports READY.
            if (run != null) {
                try {
                    run.interrupt();
                } catch (RunnerException exc) {}
            }
            run = null;
        }
    }

    /**
     * Checks whether the executor is closed.
     *
     * @return <code>true</code> if the executor is closed;
     *         <code>false</code> if the executor isn't closed.
     */
    public boolean isClosed() {
        // The closed state is read from the dispatcher, so it becomes true only once close() has
        // stopped the dispatcher.
        return dispatcher.isStopped();
    }

    /**
     * Gets a single-line string with a brief description of the executor.
     *
     * @return a single-line string with a brief description of the executor.
     */
    @Override
    public String toString() {
        return "TestExecutorImpl[ dispatcher=" + dispatcher + " ]";
    }

    /**
     * Gets the target that is present in this JVM.
     *
     * @return the target present in this JVM
     */
    protected OsgiTarget getOsgiTarget() {
        return target;
    }

    /**
     * Gets the command session builder used for obtaining command sessions for the config system.
     *
     * @return the command session builder used for obtaining command sessions for the config system
     */
    protected CommandSessionBuilder getConfigSessionBuilder() {
        return this.configSessionBuilder;
    }

    /**
     * Loads the given jar through the proxy bundle's library service and returns a container for it.
     *
     * @param jarUrl the content of the library to load
     * @return a library container holding the loaded library
     * @throws TargetException an error occurred
     */
    protected LibraryContainer resolveLibrary(URL jarUrl) throws TargetException {
        // resolve the bundle context
        BundleContext bc = getOsgiTarget().getBundleContext();
        // create the container
        return new LibraryContainer(bc, jarUrl);
    }

    /**
     * Installs a bundle taking the content from a given resource and returns it. Each call installs a new bundle.
     *
     * @param bc the bundle context used for installing the bundle
     * @param location the path to the resource containing the bundle content. The bundle content will be input from the current class loader.
     * @return the installed bundle
     * @throws BundleException the bundle could not be installed
     */
    private Bundle installBundleFromResource(BundleContext bc, String location) throws BundleException {
        // The resource is read through this class's loader. The bundle location is the path string
        // made unique.
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(location);
            // each container gets a proxy bundle of its own
            return bc.installBundle(location + '#' + System.identityHashCode(in), in);
        }
        finally {
            // The stream is closed whether or not the install succeeded. Errors on close are
            // ignored.
            if (in != null)
                try {
                    in.close();
                } catch (Exception ex) { }
        }
    }

    /**
     * Starts the given bundle by forcing it
     * to reach the <code>ACTIVE</code> state.
     * Tries to start the bundle up to 5 times,
     * updating it after each failed attempt.
     * Then waits up to about a second for the
     * bundle to become <code>ACTIVE</code>.
     *
     * @param bundle the bundle to start.
     * @throws BundleException exception occured
     */
    private static void forceStartBundle(Bundle bundle) throws BundleException {
        // Makes at most 5 start attempts. After every failed attempt, including the fifth, the
        // bundle is updated. An exception from update() ends the method. If every start fails, no
        // exception is thrown, and callers find out only when the bundle's service is missing.
        int i = 0;
        while (true) {
            try {
                bundle.start();
                break;
            } catch (Exception be) {
                bundle.update();
            }
            if (++i == 5)
                break;
        }
        // wait a little for starting the bundle
        for (int j = 0; j < 10; j ++) {
            if (bundle.getState() == Bundle.ACTIVE)
                break;
            try {
                // An interruption is swallowed and polling continues. The thread's interrupt
                // status is not restored.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore interruptions
            }
        }
    }

    /**
     * Throws <code>ExecutionException</code>
     * if a given state is not reachable from the current one.
     *
     * @param newState a new state to check reachability for.
     * @throws ExecutionException the given state is not reachable
     */
    private void checkStateReachability(TestExecutorState newState) throws ExecutionException {
        // getState() takes this monitor. Callers already hold it, and re-entry is allowed.
        TestExecutorState state = getState();
        if (!state.isReachable(newState))
            throw new ExecutionException("Can't move to state " + newState + " while in state " + state);
    }

    /**
     * Holds the proxy bundle, its library service
     * and the library loaded through it.
     */
    protected class LibraryContainer {
        /** Reference to bundle context. */
        private BundleContext bc;
        /** Proxy bundle. */
        private Bundle proxyBundle;
        /** Corresponding service reference. */
        private ServiceReference libRef;
        /** The library service of the proxy bundle. */
        private OsgiLibrary lib;

        /**
         * Constructs <code>LibraryContainer</code>
         * and loads the given content into the library.
         *
         * @param bc the OSGi framework bundle context
         * @param jarUrl contents of the library to load
         * @throws TargetException an error occurred
         */
        public LibraryContainer(BundleContext bc, URL jarUrl) throws TargetException {
            this.bc = bc;
            // If anything fails in the try block, whether TargetException, a wrapped exception or
            // an unchecked one, the finally block calls dispose(). That undoes whatever was
            // acquired so far, because dispose() skips fields that are still null.
            boolean loaded = false;
            try {
                proxyBundle = installBundleFromResource(bc, PROXY_LOCATION);
                forceStartBundle(proxyBundle);
                ServiceReference[] refs = proxyBundle.getRegisteredServices();
                libRef = (refs != null && refs.length > 0 ? refs[0] : null);
                if (libRef == null)
                    throw new TargetException("The proxy bundle doesn't register library service!");
                // getService() returns null if the service was unregistered after the reference
                // was obtained.
                lib = (OsgiLibrary)bc.getService(libRef);
                if (lib == null)
                    throw new TargetException("The proxy bundle was stopped!");
                lib.loadContent(jarUrl);
                loaded = true;
            }
            catch (BundleException be) {
                throw new TargetException(be);
            }
            catch (IOException e) {
                throw new TargetException(e);
            }
            finally {
                if (!loaded)
                    dispose();
            }
        }

        /**
         * @return the installed library
         */
        public synchronized OsgiLibrary getLibrary() {
            return lib;
        }

        /**
         * Performs cleanups own by this wrapper.
         */
        public synchronized void dispose() {
            // Resources are released in the reverse order of acquisition: content is unloaded, the
            // service is released, then the bundle is uninstalled. Each field is nulled once
            // released. The first Throwable is logged and swallowed, and the later steps are
            // skipped.
            try {
                if (lib != null) {
                    lib.unloadContent();
                    lib = null;
                }
                if (libRef != null) {
                    this.bc.ungetService(libRef);
                    libRef = null;
                }
                if (proxyBundle != null) {
                    proxyBundle.uninstall();
                    proxyBundle = null;
                }
                this.bc = null;
            } catch (Throwable e) {
                if (LogManager.isErrorEnabled())
                    LogManager.error("Error while disposing TEE proxy bundle!", e);
            }
        }
    }
}
