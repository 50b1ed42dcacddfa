/*
 * Contract for a closable stack of commands run against one OsgiTarget, undone one at a time from
 * the top or all together.
 */
package com.zalnoren.tee.config.command;

import com.zalnoren.tee.execution.OsgiTarget;

public interface CommandSession {

  public void execute(Command cmd) throws CommandException;

  public Command undo() throws CommandException;

  public void undoAll() throws CommandException;

  public boolean canUndo();

  public void close();

  public boolean isClosed();

  public OsgiTarget getTarget();

}//CommandSession
