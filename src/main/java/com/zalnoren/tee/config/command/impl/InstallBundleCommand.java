/*
 * Installs a bundle from a location, optionally from a given stream, through BundleAction.INSTALL,
 * and undoes this by uninstalling the resulting Bundle with BundleAction.UNINSTALL. The installed
 * Bundle is the command result, which doUndo and doCanUndo read back. The stream is kept open
 * until dispose closes it.
 */
package com.zalnoren.tee.config.command.impl;

import com.zalnoren.tee.config.command.AbstractCommand;
import com.zalnoren.tee.config.command.CommandException;
import com.zalnoren.tee.config.command.CommandSession;
import com.zalnoren.tee.execution.OsgiTarget;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.framework.Bundle;

public class InstallBundleCommand extends AbstractCommand {

  private final OsgiTarget target;

  private String location;

  private InputStream input;

  public InstallBundleCommand(CommandSession session, String location, 
                              InputStream input) {
    this.target = session.getTarget();
    this.location = location;
    this.input = input;

    setLabel("Install bundle: " + location);
    setCommandSession(session);
  }//InstallBundleCommand

  protected Object doExecute() throws CommandException {
      return BundleAction.INSTALL.perform(this.target.getBundleContext(), 
                                          this.location, this.input);
  }//doExecute

  protected boolean doCanExecute() {
    // Refuses to run when the target already has a bundle at this location.
    return this.target.isHostBundleActive() && this.target.findBundle(this.location) == null;
  }//doCanExecute

  protected void doUndo() throws CommandException {
      BundleAction.UNINSTALL.perform(this.target.getBundleContext(), (Bundle) getResult());
  }//doUndo

  protected boolean doCanUndo() {
      // getResult is non-null here because canUndo and undo check for EXECUTED first. A bundle
      // that is already UNINSTALLED is not uninstalled again.
      int bundleState = ((Bundle) getResult()).getState();
      return this.target.isHostBundleActive() 
             && bundleState != Bundle.UNINSTALLED;
  }//doCanUndo

  protected void doDispose() {
    this.location = null;

    if (this.input != null) {
      try {
        this.input.close();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }//catch

      this.input = null;
    }//if
  }//doDispose

  /**
   * Passes a null stream to INSTALL.
   */
  public static Bundle execute(CommandSession session, String location) 
                                               throws CommandException {
    InstallBundleCommand cmd = new InstallBundleCommand(session, location, 
                                                        null);
    session.execute(cmd);
    return (Bundle) cmd.getResult();
  }//execute

  public static Bundle execute(CommandSession session, String location, 
                               InputStream input) throws CommandException {
    InstallBundleCommand cmd = new InstallBundleCommand(session, location, 
                                                        input);
    session.execute(cmd);
    return (Bundle) cmd.getResult();
  }//execute

}//InstallBundleCommand
