package com.zalnoren.tee.execution;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * A type safe enum-like class representing the states that a 
 * <code>TestExecutor</code> can have.
 * 
 */
public final class TestExecutorState implements Serializable {
	
	/**
	 * Version id. 
	 */
	private static final long serialVersionUID = 3818885686280662410L;

	/**
	 * Executor stands by waiting for <i>task</i>.
	 */
	public static final TestExecutorState READY =
		new TestExecutorState("Ready", "Standing by waiting for a task to execute.");
	
	/**
	 * Executor is busy executing a <i>task</i>.
	 */
	public static final TestExecutorState RUNNING =
		new TestExecutorState("Running", "Currently in the process of executing test cases over the target.");
	
	/**
	 * The execution of a <i>task</i> has been once started - then <i>stopped</i>.
	 */
	public static final TestExecutorState TERMINATED =
		new TestExecutorState("Terminated", "Stopped after an explicit outside requiest.");
	
	/**
	 * Executor has successfully finished the execution of a <i>task</i>.
	 */
	public static final TestExecutorState FINISHED =
		new TestExecutorState("Finished", "Successfully finished the executoino of test cases.");
	
	/**
	 * All resources are released. The executor is no more usable.
	 */
	public static final TestExecutorState CLOSED =
		new TestExecutorState("Closed", "All resources are released. No more testing can be performed.");
	
	static {
		// READY may stay READY; RUNNING can only end in FINISHED or TERMINATED, never go straight
		// to READY or CLOSED; CLOSED gets an empty array so isReachable returns false instead of
		// failing.
		READY.setReachables(new TestExecutorState[] {RUNNING, CLOSED, READY});
		RUNNING.setReachables(new TestExecutorState[] {FINISHED, TERMINATED});
		FINISHED.setReachables(new TestExecutorState[] {READY, CLOSED});
		TERMINATED.setReachables(new TestExecutorState[] {READY, CLOSED});
		CLOSED.setReachables(new TestExecutorState[] {});
	}
	
	/**
	 * Must list the states in declaration order, since readResolve indexes it by ordinal.
	 */
	private static final TestExecutorState[] VALUES =
			{ READY, RUNNING, TERMINATED, FINISHED, CLOSED };
	
	private static int nextOrdinal = 0;

	/**
	 * Constants are created in order and take ordinals 0 to 4; the later initializer of
	 * nextOrdinal does not change them.
	 */
	private final int ordinal = nextOrdinal++;

	private final transient String name;
	private final transient String description;
	/**
	 * Transient and set only by the static block; deserialized copies regain it through
	 * readResolve.
	 */
	private transient TestExecutorState[] reachable;

	private TestExecutorState(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Returns the name of the <code>executor state</code>.
	 * 
	 * @return the name of the state.
	 */
	public String toString() {
		return name;
	}
	
	/**
	 * Returns an array of <code>executor states</code> in which this state 
	 * can transfer.
	 * 
	 * @return the array of all reachable states from the current one.
	 */
	public TestExecutorState[] getReachables() {
		return reachable;
	}
	
	/**
	 * Returns the name of the <code>executor state</code>.
	 * 
	 * @return the name of the <code>executor state</code>.
	 */
	public String getName() {
		return name;	
	}

	/**
	 * Returns the description of the <code>executor state</code>.
	 * 
	 * @return the description of the <code>executor state</code>.
	 */
	public String getDescription() {
		return description;	
	}
	
	/**
	 * Checks whether the specified <code>state</code> is <i>reachable</i>
	 * form the current one.
	 * 
	 * @param state the <code>executor state</code> being checked for <i>reachablity</i>.
	 * @return whether the specified <code>state</code> is reachable from the current one.
	 */
	public boolean isReachable(TestExecutorState state) {
		for (int i = 0; i < reachable.length; i++) {
			// Identity comparison holds because readResolve keeps instances canonical.
			if (state == reachable[i]) {
				return true;	
			}
		}
		return false;
	}
	
	/**
	 * Initializes the <code>executor states</code> that are reachable from the current one.
	 * 
	 * @param reachable the <code>executor states</code> that are reachable from the current one state.
	 */
	private void setReachables(TestExecutorState[] reachable) {
		this.reachable = reachable;
	}

	/**
	 * Resolves a deserialized instance to the constant with the same ordinal.
	 */
	private Object readResolve() throws ObjectStreamException {
		return VALUES[ordinal];
	}

	/**
	 * Returns a copy of all executor states.
	 */
	public static TestExecutorState[] values() {
		// A copy, so callers cannot reorder the array readResolve depends on.
		TestExecutorState[] res = new TestExecutorState[VALUES.length];
		System.arraycopy(VALUES, 0, res, 0, res.length);
		return res;
	}
	
}
