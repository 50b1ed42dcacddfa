package com.zalnoren.tee.tfw.runner;

/**
 * The state of a test case run. A fixed set of instances compared by identity.
 */
public final class TestCaseState {

  public static final TestCaseState UNSTARTED = new TestCaseState("Unstarted");

  public static final TestCaseState RUNNING = new TestCaseState("Running");

  public static final TestCaseState FINISHED = new TestCaseState("Finished");

  public static final TestCaseState INTERRUPTED = new TestCaseState("Interrupted");

  private final String name;

  private TestCaseState(String name) {
    this.name = name;
  }

  public String toString() {
    return this.name;
  }
}
