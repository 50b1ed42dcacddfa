package com.zalnoren.tee.report;

/**
 * Receives integer commands from the session. CMD_STOP is the only command defined here.
 */
public interface JUnitEclipseSessionCommandListener{
  /**
   * Command to stop the tests
   */
  static final int CMD_STOP = 1;

  /**
   * Called when a command is received.
   */
  void commandReceived(int command);
}
