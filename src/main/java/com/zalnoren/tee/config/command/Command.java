/*
 * Contract for an undoable operation with a label, a state and a result, executed and undone
 * through the session it belongs to.
 */
package com.zalnoren.tee.config.command;

public interface Command {

  public String getLablel();
  
  public void execute() throws CommandException;

  public boolean canExecute();

  public Object getResult();

  public void undo() throws CommandException;

  public boolean canUndo();

  public void dispose();

  public CommandState getState();

  public CommandSession getCommandSession();

}//Command
