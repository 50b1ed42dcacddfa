/*
 * Bundle lifecycle operations as singleton strategy objects: START, STOP and UNINSTALL act on an
 * existing Bundle, while INSTALL comes from InstallBundleAction and is used with a location and a
 * stream. The public perform methods call the abstract basicPerform overloads and turn
 * BundleException into CommandException. The Bundle overload of perform also switches the
 * mbs.sysmode entry in the properties from PropertyUtils on for the length of the call and
 * restores it afterwards.
 */
package com.zalnoren.tee.config.command.impl;

import com.zalnoren.tee.config.command.CommandException;
import com.zalnoren.tee.execution.impl.PackageRefresher;
import com.zalnoren.util.common.PropertyUtils;

import java.io.InputStream;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public abstract class BundleAction {

  public static final BundleAction INSTALL = InstallBundleAction.INSTALL;

  public static final BundleAction START = new BundleAction() {

    protected Bundle basicPerform(BundleContext bc, Bundle bundle) 
                  throws BundleException {
      bundle.start();
      return bundle;
    }//basicPerform

    protected Bundle basicPerform(BundleContext bc, String location, 
                                  InputStream input) {
      // START, STOP and UNINSTALL accept only an existing Bundle; calling the location-and-stream
      // perform on them throws this unchecked exception, which perform does not wrap.
      throw new RuntimeException("Operation not supported");
    }
  };

  public static final BundleAction STOP = new BundleAction() {

    protected Bundle basicPerform(BundleContext bc, Bundle bundle) 
                  throws BundleException {
      bundle.stop();
      return bundle;
    }//basicPerform

    protected Bundle basicPerform(BundleContext bc, String location, 
                                  InputStream input) {
      throw new RuntimeException("Operation not supported");
    }
  };

  public static final BundleAction UNINSTALL = new BundleAction() {

    protected Bundle basicPerform(BundleContext bc, Bundle bundle) 
                                                    throws BundleException {
      try {
        bundle.uninstall();
      } finally {
        // Placed in finally, so packages are refreshed whether or not uninstall throws.
        PackageRefresher.refreshPackages(false);
      }//finally

      return bundle;
    }//basicPerform

    protected Bundle basicPerform(BundleContext bc, String location, 
                                  InputStream input) {
      throw new RuntimeException("Operation not supported");
    }

  };


  public static final String BUNDLES_BASE_PROPERTY = "mbs.bundles.base";

  protected static final String SYSMODE_PROPERTY = "mbs.sysmode";


  protected BundleAction() { }//BundleAction


  /**
   * Sets mbs.sysmode to "true" around basicPerform, then puts back the earlier value or removes
   * the key if there was none. For example, an earlier value "false" is written back as "false".
   * If getProperties itself throws, sysProps stays null and nothing is restored.
   */
  public Bundle perform(BundleContext bc, Bundle bundle) throws CommandException {

    Properties sysProps = null;
    String sysmodeRollback = null;

    try {
      sysProps = PropertyUtils.getProperties(bc);

      // Save prior prop value (if any)
      sysmodeRollback = (String) sysProps.get(SYSMODE_PROPERTY);

      // Set system mode on
      sysProps.put(SYSMODE_PROPERTY, Boolean.TRUE.toString());

      return basicPerform(bc, bundle);
    } catch (BundleException be) {
      throw new CommandException(be);
    }finally {

      // Set previous value
      if (sysProps!= null) {
         if(sysmodeRollback == null) {
            sysProps.remove(SYSMODE_PROPERTY);
         } else {
            sysProps.put(SYSMODE_PROPERTY, sysmodeRollback);
         }
      }
    }
  }//perform

  /**
   * Unlike the Bundle overload, this one leaves mbs.sysmode untouched.
   */
  public Bundle perform(BundleContext bc, String location, InputStream input) 
                                          throws CommandException {
    try {
      return basicPerform(bc, location, input);
    } catch (BundleException be) {
      throw new CommandException(be);
    }//catch
  }//perform

  protected abstract Bundle basicPerform(BundleContext bc, Bundle bundle) 
                                                     throws BundleException;

  protected abstract Bundle basicPerform(BundleContext bc, String location, 
                                         InputStream input) throws BundleException;

}//BundleAction
