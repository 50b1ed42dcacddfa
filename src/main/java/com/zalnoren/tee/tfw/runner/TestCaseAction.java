package com.zalnoren.tee.tfw.runner;

/**
 * An action that a runner performs. A fixed set of instances compared by identity.
 */
public final class TestCaseAction {

  public static final TestCaseAction EXECUTE = new TestCaseAction("Execute");

  public static final TestCaseAction INTERRUPT = new TestCaseAction("Interrupt");

  public static final TestCaseAction DISPOSE = new TestCaseAction("Dispose");

  private final String name;

  private TestCaseAction(String name) {
    this.name = name;
  }

  public String toString() {
    return this.name;
  }
}
