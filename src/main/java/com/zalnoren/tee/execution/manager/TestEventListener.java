package com.zalnoren.tee.execution.manager;

/**
 * Notifies on TEE events:
 * 
 * @see TeeManager
 */
public interface TestEventListener {

  /**
   * Called for every event. Implementations filter by event type themselves, e.g. for
   * JobStateEvent.
   */
  public void handleEvent(TestEvent e);
}
