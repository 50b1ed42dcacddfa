package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.ExecutionException;
import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.execution.manager.TestResult;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread which will execute the jobs in the queue
 *
 */
class ProjectExecutionThread extends Thread {

    private static final String NAME = "TEE Project execution thread";

    private final TeeManagerImpl manager;
    /**
     * The head of the queue is the job being executed, and it stays there until it finishes. That
     * is why getCurrentJob returns the head and cancel treats index 0 as running. Guarded by its
     * own monitor.
     */
    private final List jobsQueue = new ArrayList();
    /**
     * Locks are only ever taken in the order jobsQueue then runnerLock, as in cancel; no code
     * takes them the other way round.
     */
    private final Object runnerLock = new Object();

    private TaskRunner currentRunner;
    private boolean finished;

    public ProjectExecutionThread(final TeeManagerImpl manager) {
        // A null group means the group of the creating thread. A stack size of 0 lets the VM
        // choose; Android gets an explicit size.
        super((ThreadGroup) null, null, NAME, AndroidUtils.IS_ANDROID ? AndroidUtils.ANDROID_STACK_SIZE : 0);
        if (manager == null) {
            throw new IllegalArgumentException("manager");
        }
        this.manager = manager;
    }

    public void run() {
        try {
            // The first call must not shift, because the head has not run yet. Later calls drop
            // the job just executed.
            JobImpl currentJob = (JobImpl)nextJob(false);
            while (currentJob != null) {
                execute(currentJob);

                try {
                    // An interrupt only shortens the pause; the loop continues.
                    Thread.sleep(StandAloneSysProps.TIMEOUT_BETWEEN_PROJECTS.getIntegerValue());
                } catch (InterruptedException ie) {
                }

                currentJob = (JobImpl)nextJob(true);
            }
        } catch (Throwable e) {
            if (LogManager.isErrorEnabled()) {
                LogManager.error("Unexpected test execution problem!", e);
            }
        } finally {
            // After any exit, including an unexpected Throwable, enqueue returns false. Pending
            // jobs are discarded without a state change, so further work needs a new thread.
            synchronized (jobsQueue) {
                finished = true;
                jobsQueue.clear();
            }
        }
    }

    public Job getCurrentJob() {
        synchronized (jobsQueue) {
            return (!jobsQueue.isEmpty()) ? (Job) jobsQueue.get(0) : null;
        }
    }

    public Job[] getJobs() {
        synchronized (jobsQueue) {
            return (Job[]) jobsQueue.toArray(new Job[jobsQueue.size()]);
        }
    }

    public boolean enqueue(final JobImpl job) {
        if (job == null) {
            throw new NullPointerException("job");
        }

        // Only jobs still WAITING can be queued.
        if (job.getState() != Job.WAITING) {
            throw new IllegalArgumentException("job");
        }

        synchronized (jobsQueue) {
            if (finished) {
                return false;
            } else {
                jobsQueue.add(job);
                job.setState(Job.WAITING);
                return true;
            }
        }
    }

    /**
     * Try to cancel the job if it exists in the queue.
     *
     * @param job the job to be cancelled.
     * @throws IllegalStateException if the job is already processed.
     */
    public void cancel(final JobImpl job) throws IllegalStateException {
        synchronized (jobsQueue) {
            int index = jobsQueue.indexOf(job);

            // The job is not in the queue: it was either never enqueued or already processed and
            // shifted out.
            if (index < 0) {
                throw new IllegalStateException();
            } else if (index == 0) { // currently running
                synchronized (runnerLock) {
                    if (job.getState() == Job.CANCELLED
                            || job.getState() == Job.FINISHED) {
                        throw new IllegalStateException();
                    }

                    // The flag is set before interrupting, so execute's second check under
                    // runnerLock also sees it if the runner does not exist yet. The running job's
                    // final state is set by execute.
                    job.requestCancel();
                    if (currentRunner != null) {
                        try {
                            currentRunner.interrupt();
                        } catch (ExecutionException e) {
                            // ignore exception
                        }
                    }
                }
                return;
            } else { // queued and not started yet
                job.requestCancel();
                jobsQueue.remove(index);
            }
            Runnable cancelTask = new Runnable() {
                public void run() {
                    job.setState(Job.CANCELLED);
                }
            };
            // The state change runs on its own thread, so setState is not called while jobsQueue
            // is held. It may happen after cancel returns.
            new Thread(cancelTask, "TEE Cancellation request").start();
        }
    }

    private void execute(final JobImpl job) {
        TestProjectItem project = job.getProject();
        TestResult res = null;
        try {
            // A job cancelled before it starts still goes through finally and ends CANCELLED with
            // a null result.
            if (!job.isCancelRequested()) {
                job.setState(Job.RUNNING);

                Task task = ProjectBuilder.buildProject(project);
                TaskRunner taskRunner;
                synchronized (runnerLock) {

                    // one more attempt to prevent cancel between creation of the
                    // jobRunner and setting it as current one
                    if (!job.isCancelRequested()) {

                        taskRunner = new TaskRunner(manager.getBundleContext(),
                                manager.getTestExecutor(), task, project.getConfiguration());

                        currentRunner = taskRunner;
                    } else {
                        return;
                    }
                }
                taskRunner.executeSync();
            }
        } catch (Exception e) {
            // An ERROR result marks a failed build or run. In finally, the runner's own result, if
            // any, replaces this one. "" + e falls back to toString when there is no message.
            res = new TestResultImpl(TestResult.ERROR,
                    (e.getMessage() != null ? e.getMessage() : "" + e), null);
            if (LogManager.isErrorEnabled()) {
                String name = project.getLocation();
                if (name == null) {
                    name = ProjectBuilder.SP_NAME;
                }
                LogManager.error("Problem while executing project \"" + name + "\"!", e);
            }
        } finally {
            synchronized (runnerLock) {
                TestResult jobRes = (currentRunner != null ? currentRunner.getResult() : null);
                if (jobRes != null) {
                    res = jobRes;
                }
                // Cleared so that a later cancel never interrupts a finished runner.
                currentRunner = null;
                job.setResult(res);
                job.setState(job.isCancelRequested() ? Job.CANCELLED
                        : Job.FINISHED);
            }
        }
    }

    /**
     * Return the next job in the queue.
     *
     * @param shift remove previous element in list
     * @return the instance of the next job to be processed or null if there is no
     * next job in queue.
     */
    private Job nextJob(boolean shift) {
        synchronized (jobsQueue) {
            if (shift && !jobsQueue.isEmpty()) {
                jobsQueue.remove(0);
            }
            if (!jobsQueue.isEmpty()) {
                return (Job)(jobsQueue.get(0));
            } else {
                // finished is set under the same lock as the empty check, so no job can be
                // enqueued once the thread decides to stop.
                finished = true;
                return null;
            }
        }
    }
}
