package com.zalnoren.tee.logging;

/**
 * A static access point to the single logger instance.
 */
public final class LogManager {
    /**
     * An instance of the logger.
     */
    private static Logger logger;
    
    /**
     * Default LogManager's constructor.
     */
    private LogManager() {        
    }
    
    /**
     * Initialize the log manager.
     * @param instance an instance of the logger.
     */
    public static void init(Logger instance) {
        // One logger per init/close cycle. A second init without close throws, even for the same
        // instance. This check comes before the null check, so init(null) while a logger is set
        // reports the duplicate error.
        if (logger != null) {
            throw new RuntimeException("There may be only one LogManager !");
        }
        if (instance == null) {
            throw new IllegalArgumentException("The Logger instance is null !");
        }
        logger = instance;
    }
    
    /**
     * Close the log manager.
     */
    public static void close() {
        // Calling close when no logger is set does nothing, and calling it repeatedly has no
        // further effect. Afterwards init may be called again.
        if (logger != null) {
            logger.close();
        }
        logger = null;
    }
    
    /**
     * Get the state of the log manager.
     * @return true in case is closed, false otherwise.
     */
    public static boolean isClosed() {
        return logger == null;
    }
    
    /**
     * Get the debug enable value.
     * @return true in case is enable, false otherwise.
     */
    public static boolean isDebugEnabled() {
        // With no logger set, every level reports disabled, so all logging calls here are dropped
        // silently before init and after close.
        return logger == null ? false : logger.isDebugEnabled();
    }
    
    /**
     * Get the info enable value.
     * @return true in case is enable, false otherwise.
     */
    public static boolean isInfoEnabled() {
        return logger == null ? false : logger.isInfoEnabled();
    }
    
    /**
     * Get the warn enable value.
     * @return true in case is enable, false otherwise.
     */
    public static boolean isWarnEnabled() {
        return logger == null ? false : logger.isWarnEnabled();
    }
    
    /**
     * Get the error enable value.
     * @return true in case is enable, false otherwise.
     */
    public static boolean isErrorEnabled() {
        return logger == null ? false : logger.isErrorEnabled();
    }

    /**
     * To do logging.
     * @param debug the debug message.
     */
    public static void debug(String debug) {
        // The single-argument overloads pass a null throwable. The level check is done here
        // because Logger.debug and the other Logger methods write without checking the level
        // themselves.
        if (isDebugEnabled()) {
            logger.debug(debug, null);
        }
    }
    
    /**
     * To do logging.
     * @param debug the debug message.
     * @param throwable the exception that should be stored.
     */
    public static void debug(String debug, Throwable throwable) {
        if (isDebugEnabled()) {
            logger.debug(debug, throwable);
        }
    }
    
    /**
     * To do logging.
     * @param info the info message.
     */
    public static void info(String info) {
        if (isInfoEnabled()) {
            logger.info(info, null);
        }
    }
    
    /**
     * To do logging.
     * @param info the info message.
     * @param throwable an exception that should be stored.
     */
    public static void info(String info, Throwable throwable) {
        if (isInfoEnabled()) {
            logger.info(info, throwable);
        }
    }

    /**
     * To do logging.
     * @param warn the warning message.
     */
    public static void warn(String warn) {
        if (isWarnEnabled()) {
            logger.warn(warn, null);
        }
    }
    
    /**
     * To do logging.
     * @param warn the warning message.
     * @param throwable an exception that should be stored.
     */
    public static void warn(String warn, Throwable throwable) {
        if (isWarnEnabled()) {
            logger.warn(warn, throwable);
        }
    }
    
    /**
     * To do logging.
     * @param error the error message.
     */
    public static void error(String error) {
        if (isErrorEnabled()) {
            logger.error(error, null);
        }
    }

    /**
     * To do logging.
     * @param error the error message.
     * @param throwable an exception that should be stored.
     */
    public static void error(String error, Throwable throwable) {
        if (isErrorEnabled()) {
            logger.error(error, throwable);
        }
    }    
}
