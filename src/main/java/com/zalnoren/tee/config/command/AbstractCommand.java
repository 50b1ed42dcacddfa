/*
 * Template for undoable commands: the final execute, undo, canExecute, canUndo and dispose methods
 * run a state machine of CommandState values and call the protected do* hooks that subclasses
 * implement. A successful doExecute moves a command from CREATED to EXECUTED and stores its return
 * value as the result. A successful doUndo moves it from EXECUTED to UNDONE and clears the result.
 * dispose moves it to DISPOSED. Subclasses call setCommandSession in their constructors, before
 * the command is handed to a session.
 */
package com.zalnoren.tee.config.command;

public abstract class AbstractCommand implements Command {

  private CommandSession session;

  private String label;

  private Object result;

  private CommandState state = CommandState.CREATED;

  public String toString() {
    return "[" + this.state + "] "
           + (this.label != null ? this.label : "");
  }

  public final String getLablel() {
    return this.label;
  }

  public final CommandState getState() {
    return this.state;
  }

  /**
   * Only a CREATED command passes. A failed run leaves the state at CREATED, so the command may be
   * tried again, but after a success a second call throws. Any Throwable from doExecute comes out
   * as a CommandException.
   */
  public final void execute() throws CommandException {
    assertState(CommandState.CREATED);

    if (!doCanExecute()) {
      throw new CommandException("Can't execute at the moment: " + this);
    }//if

    try { 
      this.result = doExecute();
      this.state = CommandState.EXECUTED;
    } catch (Throwable thr) {
      this.state = CommandState.CREATED;
      throw thr instanceof CommandException 
            ? (CommandException) thr : new CommandException(thr);
    }//catch
  }//execute

  public final boolean canExecute() {
    return this.state == CommandState.CREATED && doCanExecute();
  }//canExecute

  public final Object getResult() {
    return this.result;
  }

  public final void undo() throws CommandException {
    // There is no path back from UNDONE, so a command is undone at most once.
    if (this.state != CommandState.EXECUTED) {
      throw new CommandException("Command must be " + CommandState.EXECUTED
                                + " but is " + this.state); 
    }//if

    if (!doCanUndo()) {
      throw new CommandException("Can't undo at the moment: " + this);
    }//if

    CommandState rollbackState = this.state;

    try {
      doUndo();
      this.state = CommandState.UNDONE; 
      this.result = null;
    } catch (Throwable thr) {
      this.state = rollbackState;
      throw thr instanceof CommandException 
            ? (CommandException) thr : new CommandException(thr);
    }//catch

  }//undo

  public final boolean canUndo() {
    // The state test runs first, so doCanUndo is only reached while EXECUTED and the result is
    // still set; InstallBundleCommand relies on this when it reads getResult.
    return this.state == CommandState.EXECUTED && doCanUndo();
  }

  public final void dispose() {
    // The state is set before doDispose runs, so a repeated or re-entrant call, including the one
    // from finalize, finds DISPOSED and does nothing. Afterwards execute and undo fail their state
    // checks.
    if (this.state != CommandState.DISPOSED) {
      this.state = CommandState.DISPOSED;
      doDispose();
    }//if
  }//dispose

  public final CommandSession getCommandSession() {
    return this.session;
  }

  /**
   * CommandSessionImpl.execute accepts a command only if this value is that same session object.
   */
  protected void setCommandSession(CommandSession session) {
    if (session == null) {
      throw new NullPointerException("session");
    }//if

    this.session = session;
  }//setCommandSession

  protected void setLabel(String label) {
    this.label = label;
  }

  protected abstract Object doExecute() throws CommandException;

  protected abstract boolean doCanExecute();

  protected abstract void doUndo() throws CommandException;

  protected abstract boolean doCanUndo();

  protected abstract void doDispose();


  protected void finalize() throws Throwable {
    dispose();

    super.finalize();
  }//finalize

  private void assertState(CommandState state) throws CommandException {
    if (this.state != state) {
      throw new CommandException("Command must be " + state 
                                + " but is " + this.state); 
    }//if
  }//assertState

}//AbstractCommand
