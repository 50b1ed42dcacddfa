package com.zalnoren.tee.execution.manager;

/**
 * Describes the result of a Job.
 */
public interface TestResult {

  /**
   * Denotes a skipped test.
   */
  public static final int SKIPPED = 1;

  /**
   * Denotes a passed test.
   */
  public static final int PASSED = 2;

  /**
   * Denotes a failed test.
   */
  public static final int FAILED = 3;

  /**
   * Denotes an errored test.
   */
  public static final int ERROR = 4;

  /**
   * Denotes an unknown status.
   */
  public static final int UNKNOWN = Integer.MAX_VALUE;

  /**
   * Gets the test status.
   * 
   * @return one of SKIPPED, PASSED, FAILED, ERROR, UNKNOWN
   */
  public int getStatus();

  /**
   * Gets the test message if any. If the message is unavailable, returns
   * <code>null</code>.
   * 
   * @return the message or <code>null</code>
   */
  public String getMessage();

  /**
   * Gets the test location if any. If the location is unavailable, returns
   * <code>null</code>.
   * 
   * @return the location or <code>null</code>
   */
  public String getLocation();
}
