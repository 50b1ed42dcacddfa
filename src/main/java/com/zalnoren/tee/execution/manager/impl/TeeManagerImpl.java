/*
 * Lists the test projects and test cases found on disk and runs project jobs on a background
 * execution thread. listProjects and listTestCases scan directories supplied by ProjectBuilder and
 * wrap each .xml file, each .jar file and each directory holding a manifest as an item. execute
 * wraps a project in a JobImpl and hands it to the current ProjectExecutionThread, creating and
 * starting a new thread when there is none or when the existing one refuses the job. The lock
 * field guards the executionThread reference for execute, cancel and the job queries, while the
 * listeners list is guarded by its own monitor and receives events through fireEvent.
 */
package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.impl.TestExecutorImpl;
import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestEvent;
import com.zalnoren.tee.execution.manager.TestEventListener;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.execution.spi.TeeManagerSpi;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * TEE manager used for project execution.
 */
public final class TeeManagerImpl implements TeeManager, TeeManagerSpi {

    private final BundleContext bundleContext;

    private final TestExecutorImpl executor;

    /**
     * Guards every read and write of executionThread; it is a separate monitor from the listeners
     * list, so listener registration never waits on job queue operations.
     */
    private final Object lock = new Object();
    /**
     * Registered listeners, each held at most once; every access synchronizes on the list itself.
     */
    private final List listeners = new ArrayList();

    /**
     * Null until the first execute call; replaced by a new thread whenever the current one rejects
     * a job.
     */
    private ProjectExecutionThread executionThread;


    public TeeManagerImpl(BundleContext bundleContext, TestExecutorImpl executor) {
        if(bundleContext == null) {
            throw new IllegalArgumentException("bundleContext");
        }

        if(executor == null) {
            throw new IllegalArgumentException("executor");
        }

        this.bundleContext = bundleContext;
        this.executor = executor;
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TeeManager#listProjects()
     */
    public TestProjectItem[] listProjects() {
        List res = new ArrayList();

        // A null result from the listing is treated as no projects, so an empty array is returned.
        File[] files = Util.listFilesByExtension(ProjectBuilder.getProjectsDir(), new String[] { ".xml" });
        if(files != null) {
            for(int i = 0; i < files.length; i++) {
                // Only the file name is kept as the project location, not the full path.
                res.add(new TestProjectItemImpl(this, files[i].getName()));
            }
        }

        return (TestProjectItem[]) res.toArray(new TestProjectItem[res.size()]);
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TeeManager#listTestCases()
     */
    public TestCaseItem[] listTestCases() {
        List res = new ArrayList();
        File testCasesDir = ProjectBuilder.getTestCasesDir();

        File[] files = Util.listFilesByExtension(testCasesDir, new String[] { ".jar" });
        if(files != null) {
            for(int i = 0; i < files.length; i++) {
                res.add(new TestCaseItemImpl(files[i].getName()));
            }
        }

        // directories with a manifest are test cases too
        File[] dirs = Util.listDirs(testCasesDir);
        if(dirs != null) {
            for(int i = 0; i < dirs.length; i++) {
                // A directory counts as a test case only when META-INF/MANIFEST.MF exists under it
                // as a regular file; other directories are skipped.
                File mfFile = new File(dirs[i], "META-INF/MANIFEST.MF");
                if(mfFile.isFile()) {
                    res.add(new TestCaseItemImpl(dirs[i].getName()));
                }
            }
        }

        return (TestCaseItem[]) res.toArray(new TestCaseItem[res.size()]);
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TeeManager#createProject(java.lang.String)
     */
    public TestProjectItem createProject(String location) {
        // The location is passed through unchecked here; the TestProjectItemImpl constructor
        // throws NullPointerException for null.
        return new TestProjectItemImpl(this, location);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TeeManager#createProject(com.zalnoren.tee.execution.manager.TestCaseItem[])
     */
    public TestProjectItem createProject(TestCaseItem[] testCases) {
        // A null or empty array is rejected by the TestProjectItemImpl constructor with
        // IllegalArgumentException.
        return new TestProjectItemImpl(this, testCases);
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TeeManager#createTestCase(java.lang.String, java.lang.String)
     */
    public TestCaseItem createTestCase(String location, String externalConfig) {
        TestCaseItemImpl testCase = new TestCaseItemImpl(location);
        testCase.setExternalConfig(externalConfig);
        return testCase;
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TeeManager#getCurrentJob()
     */
    public Job getCurrentJob() {
        synchronized(lock) {
            // No job has been executed yet, so there is no current job.
            if(executionThread != null) {
                return executionThread.getCurrentJob();
            }

            return null;
        }
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TeeManager#getJobs()
     */
    public Job[] getJobs() {
        synchronized(lock) {
            if(executionThread != null) {
                return executionThread.getJobs();
            }
            // (if the executor is not initialized, then no jobs are executed)
        }

        // Returned outside the lock because this fresh empty array shares no state.
        return new Job[0];
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TeeManager#execute(com.zalnoren.tee.execution.manager.TestProjectItem)
     */
    public Job execute(TestProjectItem project) throws IllegalStateException {
        // A null project fails with NullPointerException, not the declared IllegalStateException.
        if(project == null) {
            throw new NullPointerException("project");
        }

        JobImpl job = new JobImpl(this, project);

        synchronized(lock) {
            // A false result from enqueue means the existing thread did not take the job, so
            // control falls through to create a replacement thread.
            if(executionThread != null && executionThread.enqueue(job)) {
                return job;
            }

            // otherwise a new execution thread is needed for the job

            executionThread = new ProjectExecutionThread(this);
            // The job is queued before start is called, and the enqueue result is not checked for
            // this fresh thread.
            executionThread.enqueue(job);

            // start the executor in the background (asynchronously !)
            executionThread.start();

            return job;
        }
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TeeManager#addListener(com.zalnoren.tee.execution.manager.TestEventListener)
     */
    public void addListener(TestEventListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException("listener");
        }

        // The contains check uses equals, so registering the same listener twice keeps a single
        // entry.
        synchronized(listeners) {
            if(!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TeeManager#removeListener(com.zalnoren.tee.execution.manager.TestEventListener)
     */
    public void removeListener(TestEventListener listener) {
        synchronized(listeners) {
            // Removing a listener that was never registered, or null, leaves the list unchanged.
            listeners.remove(listener);
        }
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TeeManager#getTestExecutor()
     */
    public TestExecutor getTestExecutor() {
        return executor;
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.spi.TeeManagerSpi#getBundleContext()
     */
    public BundleContext getBundleContext() {
        return bundleContext;
    }


    /**
     * Allows other TEE services to fire events.
     * @param event
     */
    protected void fireEvent(TestEvent event) {
        synchronized(listeners) {
            // Iterating a copy lets a listener add or remove listeners from inside handleEvent on
            // this thread without a ConcurrentModificationException; other threads still wait on
            // the monitor until every listener has run.
            List listenersCopy = new ArrayList(listeners);
            Iterator it = listenersCopy.iterator();
            while(it.hasNext()) {
                TestEventListener listener =(TestEventListener) it.next();
                try {
                    // A Throwable from one listener is logged and swallowed, so the remaining
                    // listeners still receive the event.
                    listener.handleEvent(event);
                }
                catch(Throwable e) {
                    // ignore - alert in log only !!!
                    if(LogManager.isErrorEnabled()) {
                        LogManager.error("Bad TEE Event listener has thrown exception!", e);
                    }
                }
            }
        }
    }


    protected void cancel(JobImpl job) throws IllegalStateException {
        synchronized(lock) {
            if(executionThread != null) {
                // Cancelling does nothing when no execution thread has been created.
                executionThread.cancel(job);
            }
        }
    }



}
