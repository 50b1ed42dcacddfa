/*
 * Stops one bundle with BundleAction.STOP, and on undo starts it again if it was ACTIVE when the
 * command was built. A null bundle is accepted and gives a command whose execute and undo do
 * nothing and whose result is null.
 */
package com.zalnoren.tee.config.command.impl;

import com.zalnoren.tee.config.command.AbstractCommand;
import com.zalnoren.tee.config.command.CommandException;
import com.zalnoren.tee.config.command.CommandSession;
import com.zalnoren.tee.execution.OsgiTarget;

import org.osgi.framework.Bundle;

public class StopBundleCommand extends AbstractCommand {

  private final OsgiTarget target;

  private boolean wasInstalled;

  private boolean wasStarted;

  private Bundle bundle;

  public StopBundleCommand(CommandSession session, Bundle bundle) {
    this.target = session.getTarget();

    this.bundle = bundle;

    setCommandSession(session);

    if ( this.bundle == null ) {
      this.wasInstalled = false;
      this.wasStarted = false;
      setLabel("Stop bundle <null>");
    } else {
      this.wasInstalled = true;
      // Only ACTIVE counts, so a bundle in STARTING at construction is not restarted by undo.
      this.wasStarted = bundle.getState() == Bundle.ACTIVE;
      setLabel("Stop bundle: " + bundle.getLocation() + " (" + bundle.getBundleId() +  ")");
    }//else
  }//StopBundleCommand

  protected Object doExecute() throws CommandException {

    // With a null bundle nothing is stopped and the result is null.
    if ( this.wasInstalled ) {
      BundleAction.STOP.perform(this.target.getBundleContext(), 
                                this.bundle);
    }//if

    return this.bundle;
  }//doExecute

  protected boolean doCanExecute() {
    return this.target.isHostBundleActive();
  }//doCanExecute

  protected void doUndo() throws CommandException {
    // Both flags are needed: a bundle that was not running, or a null bundle, is left alone.
    if ( this.wasInstalled && this.wasStarted ) {
      BundleAction.START.perform(this.target.getBundleContext(), 
                                 this.bundle);
    }//if
  }//doUndo

  protected boolean doCanUndo() {
    return this.target.isHostBundleActive();
  }//doCanUndo

  protected void doDispose() {
    this.bundle = null;
  }//doDispose

  public static Bundle execute(CommandSession session, Bundle bundle) 
                                             throws CommandException {

    StopBundleCommand cmd = new StopBundleCommand(session, bundle);
    session.execute(cmd);
    return (Bundle) cmd.getResult();
  }//execute

  public static Bundle execute(CommandSession session, long id) 
                                throws CommandException {

    // There is no null check here, so an unknown id or location gives a no-op command that is
    // still pushed on the session stack and returns null.
    Bundle bundle = session.getTarget().findBundle(new Long(id));
    StopBundleCommand cmd = new StopBundleCommand(session, bundle);

    session.execute(cmd);
    return (Bundle) cmd.getResult();
  }//execute

  public static Bundle execute(CommandSession session, String location) 
                                            throws CommandException {

    Bundle bundle = session.getTarget().findBundle(location);
    StopBundleCommand cmd = new StopBundleCommand(session, bundle);

    session.execute(cmd);
    return (Bundle) cmd.getResult();
  }//execute

}//StopBundleCommand
