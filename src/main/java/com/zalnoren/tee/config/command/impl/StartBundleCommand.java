/*
 * Starts one bundle with BundleAction.START, and on undo stops it again unless it was already
 * running when the command was built. The static execute helpers take the bundle itself or look it
 * up by id or location, run the command through the session and return the bundle.
 */
package com.zalnoren.tee.config.command.impl;

import com.zalnoren.tee.config.command.AbstractCommand;
import com.zalnoren.tee.config.command.CommandException;
import com.zalnoren.tee.config.command.CommandSession;
import com.zalnoren.tee.execution.OsgiTarget;

import org.osgi.framework.Bundle;

public class StartBundleCommand extends AbstractCommand {

  private final OsgiTarget target;

  private final int initialState;

  private Bundle bundle;

  public StartBundleCommand(CommandSession session, Bundle bundle) {
    this.target = session.getTarget();
    if (bundle == null) {
      throw new NullPointerException("bundle");
    }//if

    this.bundle = bundle;
    // The state is captured at construction, not at execute, so changes made in between are not
    // seen by undo.
    this.initialState = bundle.getState();

    setLabel("Start bundle: " + bundle.getLocation() + " (" + bundle.getBundleId() +  ")");

    setCommandSession(session);
  }//StartBundleCommand

  protected Object doExecute() throws CommandException {
    BundleAction.START.perform(this.target.getBundleContext(), 
                               this.bundle);
    return this.bundle;
  }//doExecute

  protected boolean doCanExecute() {
    return this.target.isHostBundleActive();
  }//doCanExecute

  protected void doUndo() throws CommandException {
    // Example: a bundle that was RESOLVED at construction is stopped by undo; one that was ACTIVE
    // or STARTING then is left running.
    if (this.initialState == Bundle.ACTIVE || 
              this.initialState == Bundle.STARTING) {
      return;
    }//if

    BundleAction.STOP.perform(this.target.getBundleContext(), bundle);
  }//doUndo

  protected boolean doCanUndo() {
    return this.target.isHostBundleActive();
  }

  protected void doDispose() {
    this.bundle = null;
  }//doDispose

  public static Bundle execute(CommandSession session, Bundle bundle) 
                                               throws CommandException {
      StartBundleCommand cmd = new StartBundleCommand(session, bundle);
      session.execute(cmd);
      return (Bundle) cmd.getResult();
  }//execute

  public static Bundle execute(CommandSession session, long id) 
                                   throws CommandException {

    // An unknown id or location ends in IllegalArgumentException before any command is created, so
    // nothing enters the session.
    Bundle bundle = session.getTarget().findBundle(new Long(id));

    if (bundle == null) {
      throw new IllegalArgumentException("Can't find bundle by id \"" + id + "\"");
    }//if

    StartBundleCommand cmd = new StartBundleCommand(session, bundle);
    session.execute(cmd);
    return (Bundle) cmd.getResult();
  }//execute

  public static Bundle execute(CommandSession session, String location) 
                                               throws CommandException {

    Bundle bundle = session.getTarget().findBundle(location);

    if (bundle == null) {
      throw new IllegalArgumentException("Can't find bundle by location \"" + location + "\"");
    }//if

    StartBundleCommand cmd = new StartBundleCommand(session, bundle);
    session.execute(cmd);
    return (Bundle) cmd.getResult();
  }//execute

}//StartBundleCommand
