package com.zalnoren.tee.execution.manager;

/**
 * A client may listen to test execution progress by adding listener to the
 * execution thread. This way he can be notified of various test processing
 * events. E.g. when test suite starts or test case ends.
 * 
 * <p>
 * This interface is implemented by all event classes.
 */
public interface TestEvent {
}
