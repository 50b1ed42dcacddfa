/*
 * Holds one project's job state, result and cancel flag for TeeManagerImpl, starting in WAITING.
 * The manager updates it through setState, setResult and requestCancel. Reads and writes of these
 * fields synchronize on the job, and each state change is announced to the manager's listeners as
 * a JobStateEvent.
 */
package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.JobStateEvent;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.execution.manager.TestResult;

public class JobImpl implements Job {
    private final TeeManagerImpl manager;

    private final TestProjectItem project;

    private int state;

    private final Object stateLock = new Object();

    private boolean cancelRequested;

    private TestResult result;

    public JobImpl(TeeManagerImpl manager, TestProjectItem project) {
        if (manager == null) {
            throw new IllegalArgumentException("manager");
        }

        if (project == null) {
            throw new IllegalArgumentException("project");
        }

        this.manager = manager;
        this.project = project;
        this.state = WAITING;
    }

    public TestProjectItem getProject() {
        return this.project;
    }

    public synchronized int getState() {
        return this.state;
    }

    public synchronized TestResult getResult() {
        return this.result;
    }

    /**
     * Cancelling is handed to the manager, which decides whether the job can be cancelled.
     */
    public void cancel() throws IllegalStateException {
        this.manager.cancel(this);
    }

    /**
     * stateLock serializes whole updates, so events fire in the order the states were set. The
     * job's monitor is released before firing, so other threads can read the state and result
     * while listeners run.
     */
    protected void setState(int state) {
        synchronized (this.stateLock) {
            synchronized (this) {
                this.state = state;
            }

            this.manager.fireEvent(new JobStateEvent(this));
        }
    }

    protected synchronized void setResult(TestResult result) {
        this.result = result;
    }

    protected synchronized void requestCancel() {
        this.cancelRequested = true;
    }

    protected synchronized boolean isCancelRequested() {
        return this.cancelRequested;
    }
}
