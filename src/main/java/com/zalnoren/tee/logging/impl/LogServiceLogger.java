/*
 * Sends each log level to a framework logger that is fetched once, at construction, from a
 * registered FrameworkAccess service, and tags each message with the owning bundle's id. When
 * there is no such service or logger, each work method writes nothing and returns false.
 */
package com.zalnoren.tee.logging.impl;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.tee.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public final class LogServiceLogger extends Logger {
      
    public LogServiceLogger(BundleContext context) {
      id = context.getBundle().getBundleId();
      ServiceReference ref = context.getServiceReference(FrameworkAccess.class.getName());
      if (ref != null) {
        try {
          FrameworkAccess fwAccess = (FrameworkAccess) context.getService(ref);
          if (fwAccess != null) {
            logger = fwAccess.getFrameworkLogger();
          }
        } finally {
          // The service is released as soon as the framework logger has been read from it, but
          // that logger reference is kept.
          context.ungetService(ref);
        }
      }
    }
    
    protected boolean debugWork(String message, Throwable throwable) {
      if (logger != null) {
        try {
          // A null message is sent as an empty string, and any exception from the logger is
          // swallowed and reported as false.
          logger.debug(id, message == null ? "" : message, throwable);
          return true;
        } catch (Exception exc) {
        }
      }
      return false;
    }

    protected boolean infoWork(String message, Throwable throwable) {
      if (logger != null) {
        try {
          // Unlike the other levels, info does not pass the throwable on.
          logger.info(id, message == null ? "" : message);
          return true;
        } catch (Exception exc) {
        }
      }
      return false;
    }

    protected boolean warnWork(String message, Throwable throwable) {
      if (logger != null) {
        try {
          logger.warning(id, message == null ? "" : message, throwable);
          return true;
        } catch (Exception exc) {
        }
      }
      return false;
    }

    protected boolean errorWork(String message, Throwable throwable) {
      if (logger != null) {
        try {
          logger.error(id, message == null ? "" : message, throwable);
          return true;
        } catch (Exception exc) {
        }
      }
      return false;
    }
    
    private final long id;
    
    /**
     * Stays null when no service or logger was found.
     */
    private com.zalnoren.util.log.Logger logger;
    
}
