/*
 * Runs a list of test project locations through a TeeManager on a separate thread, resuming from
 * RestartUtil.currentProject when a restart is underway. autoExecute creates every project item,
 * records them in a list shared with a listener, then executes each one. The listener removes each
 * project whose job finishes or is cancelled and advances the restart counter. When the list
 * empties and exit is set, the framework is stopped. run can also end the VM after a timeout.
 */
package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.JobStateEvent;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestEvent;
import com.zalnoren.tee.execution.manager.TestEventListener;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

final class AutoExecutionThread extends Thread {
  /**
   * All three references must be non-null; timeout is in milliseconds, and a value of zero or less
   * disables the forced exit in run.
   */
  public AutoExecutionThread(BundleContext bc, TeeManager manager, String[] projects, boolean exit, long timeout) {
    if (bc == null) {
      throw new IllegalArgumentException("bc");
    }

    if (manager == null) {
      throw new IllegalArgumentException("manager");
    }

    if (projects == null) {
      throw new IllegalArgumentException("projects");
    }

    this.bc = bc;
    this.manager = manager;
    this.projects = projects;
    this.exit = exit;
    this.timeout = timeout;
    this.setName("TEE Auto Project Execution Thread");
  }

  public void run() {
    this.autoExecute();

    // The timeout counts from when autoExecute returns and is slept again for the remainder after
    // an interrupt: with a timeout of 5000 and an interrupt at 2000 ms, the thread sleeps 3000 ms
    // more and then exits with status 1.
    if (this.exit && this.timeout > 0) {
      long startTime = System.currentTimeMillis();
      long elapsedTime = 0;

      while (elapsedTime < this.timeout) {
        try {
          Thread.sleep(this.timeout - elapsedTime);
        } catch (InterruptedException ie) {
          /* do nothing */
        }

        elapsedTime = System.currentTimeMillis() - startTime;
      }

      System.exit(1);
    }
  }

  private void autoExecute() {
    // The projects whose jobs have not ended yet.
    final List jobs = new ArrayList();

    TestEventListener listener = new TestEventListener() {
      public void handleEvent(TestEvent event) {
        if (!(event instanceof JobStateEvent)) {
          return;
        }

        Job job = ((JobStateEvent) event).getJob();
        boolean finished = false;

        // The counter moves only if the project was still listed, so a second final event for the
        // same job does not advance it twice.
        if (job.getState() == Job.FINISHED || job.getState() == Job.CANCELLED) {
          synchronized (jobs) {
            if (jobs.remove(job.getProject())) {
            	// The saved index then points at the next project to run, which the restart branch
            	// below resumes from.
            	RestartUtil.currentProject++;

              if (jobs.isEmpty()) {
                finished = true;

                AutoExecutionThread.this.manager.removeListener(this);
              }
            }
          }
        }

        if (finished && AutoExecutionThread.this.exit) {
          doExit();
        }
      }
    };

    try {
    	// A fresh start runs every project, while a restart resumes at the saved index and falls
    	// back to 0 if the index is out of range; with 4 projects and index 2, only projects 2 and
    	// 3 are created.
    	if(!RestartUtil.isRestarting()){
    		RestartUtil.currentProject = 0;
    	}else{
    		if(RestartUtil.currentProject<0 || RestartUtil.currentProject>=this.projects.length){
    			RestartUtil.currentProject = 0;
    		}
    	}
    	
      // Registered before any execute call, so no job's state event is missed.
      this.manager.addListener(listener);

      List items = new ArrayList();
      for (int i = RestartUtil.currentProject; i < this.projects.length; i++) {
        items.add(this.manager.createProject(projects[i]));
      }

      // Every project is listed before the first is executed, so a fast finishing job is still
      // seen by the listener and the list empties only when the last job ends. The lock is not
      // held while executing: the listener takes it while the manager holds its listeners.
      synchronized (jobs) {
        jobs.addAll(items);
      }
      for (int i = 0; i < items.size(); i++) {
        this.manager.execute((TestProjectItem) items.get(i));
      }
    } catch (Throwable t) {
      // A failure while creating or executing drops the listener, so jobs that were already
      // started never trigger an exit.
      this.manager.removeListener(listener);

      if (LogManager.isErrorEnabled()) {
        LogManager.error("Error during auto execution of test projects!", t);
      }
    }
  }

  /**
   * Stops the system bundle to shut the framework down, and ends the VM with status 0 only if that
   * stop throws.
   */
  private void doExit() {
    try {
      this.bc.getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
    } catch (Exception e) {
      if (LogManager.isErrorEnabled()) {
        LogManager.error("Problem while exiting the FW! Forcing exit!", e);
      }

      System.exit(0);
    }
  }

  private final BundleContext bc;

  private final TeeManager manager;

  private final String[] projects;

  private final boolean exit;

  private final long timeout;
}
