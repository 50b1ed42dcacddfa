package com.zalnoren.tee.execution.manager;

/**
 * This is the management service entry point. Through this class clients can
 * interogate and control currently available test projects. Use it to create,
 * edit and execute test projects.
 * 
 * It also provides methods for registering to test events.
 */
public interface TeeManager{

  /**
   * Gets currently available tests projects.
   * 
   * @return an array of the projects (may be empty array)
   */
  public TestProjectItem[] listProjects();

  /**
   * Gets currently available test cases.
   * 
   * @return an array of the test cases (may be empty array)
   */
  public TestCaseItem[] listTestCases();

  /**
   * Creates a new test project and registers it with
   * <code>TeeManager</code>.
   * 
   * @param location the location of the test project
   * @return an object describing the created project
   */
  public TestProjectItem createProject(String location);

  /**
   * Creates a new dynamic test project from test cases.
   * 
   * @param cases the test cases
   * @return an object describing the created project
   */
  public TestProjectItem createProject(TestCaseItem[] cases);

  /**
   * Creates a new test case and registers it with
   * <code>TeeManager</code>.
   * 
   * @param location the location of the test case
   * @param configLocation the location of the test case config
   * @return an object describing the created test case
   */
  public TestCaseItem createTestCase(String location, String configLocation);

  /**
   * Get the currently active job. A job is created when the
   * <code>TeeManager.execute(TestProjectItem)</code> method is called.
   * 
   * @return the active job or <code>null</code> if none is being executed
   */
  public Job getCurrentJob();

  /**
   * Gets list of currently active jobs. If there are no currently active jobs,
   * an empty array of jobs is returned.
   * 
   * @return a list of zero or more currently active jobs
   */
  public Job[] getJobs();

  /**
   * Executes a project item.
   * 
   * @param project a {@link TestProjectItem} to be executed.
   * @return the project job that has been scheduled
   * @throws IllegalStateException when test project is already scheduled for
   *           execution
   */
  public Job execute(TestProjectItem project) throws IllegalStateException;

  /**
   * Registers a listener for TEE events. The listener can be removed by calling
   * {@link #removeListener(TestEventListener) removeListener(TestEventListener)}.
   * 
   * @param listener the listener to register
   */
  public void addListener(TestEventListener listener);

  /**
   * Unregisters a TEE event listener
   * 
   * @param listener the listener to unregister
   */
  public void removeListener(TestEventListener listener);

}
