/*
 * Keeps executed commands in a Vector, with top pointing at the next one to undo. Every stack
 * change locks the target object, so sessions on the same target also exclude each other. execute
 * pushes and runs a command, undo reverts the command at top and lowers top, and undoAll walks top
 * down to -1. close disposes every command, newest first, and empties the stack; after that
 * execute, undo and undoAll throw IllegalStateException.
 */
package com.zalnoren.tee.config.command.impl;

import com.zalnoren.tee.config.command.Command;
import com.zalnoren.tee.config.command.CommandException;
import com.zalnoren.tee.config.command.CommandSession;
import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.logging.LogManager;

import java.util.Vector;

public class CommandSessionImpl implements CommandSession {

  private final Vector stack;

  /**
   * Index of the command undo will take next. Commands above it stay in the Vector after they are
   * undone.
   */
  private int top;

  private final OsgiTarget target;

  private boolean closeFlag;


  public CommandSessionImpl(OsgiTarget target) {
    if (target == null) {
      throw new NullPointerException("target");
    }//if

    this.target = target;
    this.top = 0;
    this.stack = new Vector();
  }//CommandSessionImpl

  public void execute(Command cmd) throws CommandException {

    if (cmd == null) {
      throw new NullPointerException("cmd");
    }//if

    if (cmd.getCommandSession() != this) {
      throw new IllegalArgumentException(cmd + " is not from this CommandSession");
    }//if

    synchronized (this.target) {
      assertNotClosed();
      // The command is pushed before it runs, so if cmd.execute throws it stays on top in state
      // CREATED; canUndo is then false and undoAll steps past it.
      this.stack.addElement(cmd);
      this.top = this.stack.size() - 1;
      cmd.execute();
    }//sync

    if (LogManager.isDebugEnabled()) {
      LogManager.debug("[OSGi TE] " + cmd, null);
    }//if
  }//execute

  public Command undo() throws CommandException {
    Command cmd;

    synchronized (this.target) {
      assertNotClosed();
      Command undo = getUndoCommand();

      if (undo == null) {
        throw new CommandException("Can't undo: stack empty or top command is undoable");
      }//if

      // top is only lowered after a successful undo; on failure it stays where it is and undoAll
      // lowers it itself.
      undo.undo();
      this.top--;
      cmd = undo;
    }//sync

    if (LogManager.isDebugEnabled()) {
      LogManager.debug("[OSGi TE] " + cmd, null);
    }//if

    return cmd;
  }//undo

  public final void undoAll() throws CommandException {

    Throwable thr = null;

    synchronized (this.target) {
      assertNotClosed();
      // Example: three commands with top=2, where the middle one fails to undo. The top command is
      // undone, the middle failure is kept and top drops, the first command is undone, top ends at
      // -1, and the first failure is thrown as the cause. Commands that can't be undone are
      // skipped by lowering top. The nested undo call takes the same lock again, which Java
      // allows.
      for (; this.top>=0;) {
        if (!canUndo()) {
          this.top--;
        } else {
          try {
            undo();
          } catch (Throwable t) {
            thr = (thr == null ? t : thr);
            this.top--;
          }//catch
        }//else
      }//for
    }//sync

    if (thr != null) {
      throw new CommandException('[' + this.getClass().getName() + ']' + 
                                 " in undoAll(): " + thr.getMessage(), thr);
    }//if
  }//undoAll

  public final boolean canUndo() {
    synchronized (this.target) {
      return !this.closeFlag && getUndoCommand() != null;
    }//sync

  }//canUndo

  public final void close() {
    synchronized (this.target) {
      if (!this.closeFlag) {
        this.closeFlag = true;
        doClose();
      }//if
    }//sync
  }//close

  public final boolean isClosed() {
    synchronized (this.target) {
      return this.closeFlag;
    }
  }

  public final OsgiTarget getTarget() {
    return this.target;
  }//getTarget

  protected void doClose() {
    // Counting down disposes the newest command first.
    for (int i=this.stack.size()-1; i>=0; i--) {
      getCommandAt(i).dispose();
    }//for

    this.stack.removeAllElements();
  }//doClose

  protected void finalize() throws Throwable {
    close();
    super.finalize();
  }//finalize

  public String toString() {
    return "CommandSession[ size=" + this.stack.size() + 
           ", undone=" + (this.stack.size() - 1 - this.top) + " ]";
  }//toString

  private Command getCommandAt(int index) {
    return index >= 0 && index < this.stack.size() 
      ? (Command) this.stack.elementAt(index) : null;
  }//getCommandAt

  private Command getUndoCommand() {

    Command undo = getCommandAt(this.top);
    // Returns the command at top only if its canUndo holds, and null for an empty stack, for top
    // at -1, or for a command that is not EXECUTED.
    return undo != null ? undo.canUndo() ? undo : null : null;
  }//getUndoCommand

  private void assertNotClosed() {
    if (this.closeFlag) {
      throw new IllegalStateException("Session closed");
    }//if
  }//assertNotClosed

}//CommandSessionImpl
