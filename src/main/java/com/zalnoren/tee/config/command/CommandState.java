/*
 * Fixed set of exactly four command states held as private singleton instances, so states are
 * compared with == and toString gives the name used in labels and messages.
 */
package com.zalnoren.tee.config.command;

public final class CommandState {

  public static final CommandState CREATED = new CommandState("Created");

  public static final CommandState EXECUTED = new CommandState("Executed");

  public static final CommandState UNDONE = new CommandState("Undone");

  public static final CommandState DISPOSED = new CommandState("Disposed");

  private final String name;

  private CommandState(String name) {
    this.name = name;
  }//CommandState

  public String toString() {
    return this.name;
  }//toString

}//CommandState
