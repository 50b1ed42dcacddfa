/*
 * Sets one entry in the properties that PropertyUtils gives for the session's bundle context, and
 * undoes this by restoring the earlier value. The earlier value is kept for undo and also returned
 * as the command result.
 */
package com.zalnoren.tee.config.command.impl;

import com.zalnoren.tee.config.command.AbstractCommand;
import com.zalnoren.tee.config.command.CommandException;
import com.zalnoren.tee.config.command.CommandSession;
import com.zalnoren.util.common.PropertyUtils;

import java.util.Properties;

import org.osgi.framework.BundleContext;

public class SetSystemPropertyCommand extends AbstractCommand {

  private final BundleContext bc;

  private String propName;

  private String newValue;

  private String oldValue;

  public SetSystemPropertyCommand(CommandSession session, String propName, 
                                  String propValue) {
    this.bc = session.getTarget().getBundleContext();
    this.propName = propName;
    this.newValue = propValue;

    setLabel("Set system property: " + propName + "=" + newValue);
    setCommandSession(session);
  }//SetSystemPropertyCommand

  protected Object doExecute() throws CommandException {

    // put returns the previous value or null. Example: with x absent, setting x=1 leaves oldValue
    // null and undo removes x; with x=0 before, undo puts 0 back. A null name or value makes put
    // throw NullPointerException, which execute wraps.
    this.oldValue = 
      (String) PropertyUtils.getProperties(this.bc).put(this.propName, this.newValue);
    return this.oldValue;
  }//doExecute

  protected boolean doCanExecute() {
    return true;
  }//doCanExecute

  protected void doUndo() throws CommandException {
    Properties sysProps = PropertyUtils.getProperties(this.bc);

    if (oldValue != null) {
      sysProps.put(this.propName, this.oldValue);
    } else {
      sysProps.remove(this.propName);
    }//else
  }//doUndo

  protected boolean doCanUndo() {
    return true;
  }

  protected void doDispose() {
    this.propName = null;
    this.newValue = null;
    this.oldValue = null;
  }//doDispose


  public static String execute(CommandSession session, String propName, 
                               String propValue) throws CommandException {
    SetSystemPropertyCommand cmd = new SetSystemPropertyCommand(session, propName,
                                                                propValue);
    session.execute(cmd);
    return (String) cmd.getResult();
  }//execute

}//SetSystemPropertyCommand
