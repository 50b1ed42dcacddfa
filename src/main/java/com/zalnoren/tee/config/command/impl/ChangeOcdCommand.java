/*
 * Changes configuration properties for a PID through the ConfigAdminProxy of the session's target,
 * merging the requested entries over the current ones. doExecute keeps the current properties as
 * oldProps. doUndo writes them back, or deletes the configuration again if there were none before.
 * Both methods cast the target to OsgiTargetImpl to reach the proxy, so the target must be of that
 * type.
 */
package com.zalnoren.tee.config.command.impl;

import com.zalnoren.tee.config.command.AbstractCommand;
import com.zalnoren.tee.config.command.CommandException;
import com.zalnoren.tee.config.command.CommandSession;
import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.impl.OsgiTargetImpl;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class ChangeOcdCommand extends AbstractCommand {

  private final OsgiTarget target;

  private final String location;

  private String pid;

  private Dictionary propsToChange;

  private Dictionary oldProps;

  public ChangeOcdCommand(CommandSession session, String location, String pid, 
                          Dictionary propsToChange) {
    this.target = session.getTarget();
    this.location = location;
    this.pid = pid;
    this.propsToChange = propsToChange;

    setLabel("Change OCD \"" + pid + "\": " + propsToChange);
    setCommandSession(session);
  }//ChangeOcdCommand

  protected Object doExecute() throws CommandException {
    try {
      ConfigAdminProxy proxy = 
              ((OsgiTargetImpl) this.target).getConfigAdminProxy();

      Dictionary newProps = new Hashtable();
      
      // A null result means no configuration exists for this pid yet; it is then bound to location
      // before the update creates it.
      this.oldProps = proxy.getConfigProps(this.pid);

      if( this.oldProps == null ) {
        //the ocd does not exist - create it with initial bundle location
        proxy.setConfigBundleLocation(this.location, this.pid);
      }

      // Requested entries go in first, then each old key not yet present is carried over, so old
      // keys can be overwritten but never dropped. Example: old {a=1, b=2} with change {b=3, c=4}
      // gives {b=3, c=4, a=1}. A Hashtable holds no null values, so get returning null means the
      // key is absent. A null value in propsToChange makes put throw NullPointerException, which
      // AbstractCommand.execute wraps.
      Enumeration nameEnum = this.propsToChange.keys();

      for( ;nameEnum.hasMoreElements(); ) {
        Object key = nameEnum.nextElement();
        Object value = this.propsToChange.get(key);
        newProps.put(key, value);
      }//for
 
      if( oldProps != null ) {
        nameEnum = oldProps.keys();

        for( ;nameEnum.hasMoreElements(); ) {
          Object key = nameEnum.nextElement();
          if( newProps.get(key) == null ) {
            newProps.put(key, this.oldProps.get(key));
          }
        }//for
      }//if

      proxy.updateConfigProps(this.pid, newProps, 1000);

      // The merged dictionary becomes the command result, which the static execute returns.
      return newProps;
    } catch (IllegalArgumentException iarge) {
      throw new CommandException(iarge);
    } catch (IllegalStateException ise) {
      throw new CommandException(ise);
    } catch (IOException ioe) {
      throw new CommandException(ioe);
    }//catch
  }//doExecute

  protected boolean doCanExecute() {
    return this.target.isHostBundleActive();
  }//doCanExecute

  protected void doUndo() throws CommandException {
    try {
      if( this.oldProps == null ) {
        //the ocd did not exist before the execution of the command
        //so it should be deleted.
         ((OsgiTargetImpl) this.target).getConfigAdminProxy().deleteConfig(this.pid);
      } else {
        ((OsgiTargetImpl) this.target).getConfigAdminProxy()
                   .updateConfigProps(this.pid, this.oldProps, 100);
      }
    } catch (IllegalArgumentException iarge) {
      throw new CommandException(iarge);
    } catch (IllegalStateException ise) {
      throw new CommandException(ise);
    } catch (IOException ioe) {
      throw new CommandException(ioe);
    }
  }//doUndo

  protected boolean doCanUndo() {
    return this.target.isHostBundleActive();
  }//doCanUndo

  protected void doDispose() {
    this.pid = null;
    this.oldProps = null;
    this.propsToChange = null;
  }//doDispose

  /**
   * Builds the command, runs it through the session and returns the merged properties.
   */
  public static Dictionary execute(CommandSession session, String location, 
                                 String pid, Dictionary propsToChange) 
                                 throws CommandException {
    ChangeOcdCommand cmd = new ChangeOcdCommand(session, location, pid, 
                                                propsToChange);
    session.execute(cmd);
    return (Dictionary) cmd.getResult();
  }//execute

}//ChangeOcdCommand
