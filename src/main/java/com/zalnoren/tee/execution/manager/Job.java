package com.zalnoren.tee.execution.manager;

/**
 * Job states are plain ints from 0 to 3. FINISHED and CANCELLED are final, so code that waits for
 * a job can stop at either one, as AutoExecutionThread does. Only a FINISHED job carries a result.
 */
public interface Job {

  /**
   * The state for <code>WAITING</code> is when the Job is submitted for
   * execution, but execution has not commenced yet.
   */
  public final static int WAITING = 0x00;

  /**
   * The state for <code>RUNNING</code> is when the Job is being processes by
   * TestExecutor.
   */
  public final static int RUNNING = 0x01;

  /**
   * The state for <code>FINISHED</code> is after the Job was processed by
   * TestExecutor and a valid result is available. Note that the state is final
   * and will not change.
   */
  public final static int FINISHED = 0x02;

  /**
   * The state for <code>CANCELLED</code> is when the <code>Job</code> has been
   * cancelled by the user. Note that the state is final and will not change.
   */
  public final static int CANCELLED = 0x03;

  /**
   * Returns the current <code>Job</code> state.
   * 
   * @return the job state - one of #WAITING, #RUNNING, #FINISHED, #CANCELLED
   */
  public int getState();

  /**
   * returns the <code>TestProjectItem</code> with which this <code>Job</code>
   * was created.
   * 
   * @return the project item
   */
  public TestProjectItem getProject();

  /**
   * Returns the logical result of this job. In case of the <code>
   * Job</code> is not in state <code>FINISHED</code> will return null.
   * Otherwise it is a result of the test execution.
   * 
   * @return the result of execution or null
   */
  public TestResult getResult();

  /**
   * Cancels the <code>Job</code>.
   * 
   * @throws IllegalStateException when the job cannot be cancelled.
   */
  public void cancel() throws IllegalStateException;
  
}
