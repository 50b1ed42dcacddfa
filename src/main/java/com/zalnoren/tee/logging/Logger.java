package com.zalnoren.tee.logging;

import com.zalnoren.tee.execution.manager.impl.StandAloneSysProps;

/**
 * Base Logger implementation. Subclasses do the actual writing;
 * messages may additionally be printed on the console.
 * It has several levels with some key values assigned to every level.
 */
public abstract class Logger {

    /**
     * Names of all levels, indexed by their numeric value.
     */
    public final static String[] LEVELS =
            new String[] { "error", "warn", "info", "debug" };
    /**
     * These values are indexes into LEVELS and must keep its order. A higher value means more
     * verbose. The isXxxEnabled checks rely on this ordering.
     */
    private final static int LEVEL_ERROR = 0;
    private final static int LEVEL_WARN  = 1;
    private final static int LEVEL_INFO  = 2;
    private final static int LEVEL_DEBUG = 3;

    private final static int LEVEL_VAL_DEF = Logger.LEVEL_INFO;

    private final static int PRINT_ON_CONSOLE_LEVEL_VAL_DEF = LEVEL_VAL_DEF;
    
    /**
     * Current logger level.
     */
    private int level;
    /**
     * Current level for printing on console.
     */
    private int printOnConsoleLevel;
    /**
     * Whether to print on console when logging fails.
     */
    private boolean autoPrintOnConsole;
    
    /**
     * Default Logger's constructor.
     */
    protected Logger() {
        // Levels come from StandAloneSysProps only at construction. refresh is private, so
        // afterwards only the setters change them.
        refresh();
    }
    
    /**
     * Convert an integer level of logging to a string representation.
     * @param level the level to convert.
     * @return the string representation of the given level.
     */
    private static String intLevelToStringLevel(final int level) {
        // No range check here. level and printOnConsoleLevel are only set through
        // stringLevelToIntLevel, so they stay between 0 and 3.
        return LEVELS[level];
    }
    
    /**
     * Convert a string level of logging to an integer representation.
     * @param str the string representation of a level.
     * @param defaultLevel default level in case the string is null or unknown.
     * @return the result value.
     */
    private static int stringLevelToIntLevel(String str, final int defaultLevel) {
        // Matching ignores case: "WARN" gives 1. Null, "" or an unknown name such as "verbose"
        // gives the supplied default.
        int result = defaultLevel;
        if (str != null) {
            str = str.toLowerCase();
            for (int index = 0; index < LEVELS.length; index++) {
                if (str.equals(LEVELS[index])) {
                    result = index;
                    break;
                }
            }
        }
        return result;
    }
    
    protected void close() {
    }
    
    private void refresh() {
        setLevel(StandAloneSysProps.LOGGER_LEVEL.getValue());
        setPrintOnConsoleLevel(StandAloneSysProps.LOGGER_LEVEL_PRINTONCONSOLE.getValue());
        autoPrintOnConsole =
                StandAloneSysProps.LOGGER_AUTOPRINTONCONSOLE.getBooleanValue();
    }
    
    /**
     * Get the current level of logging.
     * @return the current level of logging as a string.
     */
    public final String getLevel() {
        return intLevelToStringLevel(level);
    }
    
    /**
     * Modify the current logging level.
     * @param level the new level that should be applied.
     */
    public final void setLevel(final String level) {
        this.level = stringLevelToIntLevel(level, Logger.LEVEL_VAL_DEF);
    }

    /**
     * Get the print out level of logging on console.
     * @return the level that will be printed out.
     */
    public final String getPrintOnConsoleLevel() {
        return intLevelToStringLevel(printOnConsoleLevel);
    }
    
    /**
     * Modify the current printing out level.
     * @param printOnConsoleLevel the new level that should be applied.
     */
    public final void setPrintOnConsoleLevel(String printOnConsoleLevel) {
        this.printOnConsoleLevel =
                stringLevelToIntLevel(printOnConsoleLevel,
                                      Logger.PRINT_ON_CONSOLE_LEVEL_VAL_DEF);
    }

    /**
     * Get the current auto printing on console value.
     * @return the current auto printing value.
     */
    public final boolean getAutoPrintOnConsole() {
        return autoPrintOnConsole;
    }
    
    /**
     * Modify the current printing on console.
     * @param autoPrintOnConsole the new value for printing on console.
     */
    public final void setAutoPrintOnConsole(boolean autoPrintOnConsole) {
        this.autoPrintOnConsole = autoPrintOnConsole;
    }

    // level
    /**
     * Get the state of the debug level.
     * @return true in case if it is enabled and false otherwise.
     */
    public final boolean isDebugEnabled() {
        // level is a threshold. At info (2), info, warn and error are enabled and debug is not.
        return level >= Logger.LEVEL_DEBUG;
    }
    
    /**
     * Get the state of the info level.
     * @return true in case if it is enabled and false otherwise.
     */
    public final boolean isInfoEnabled() {
        return level >= Logger.LEVEL_INFO;
    }
    
    /**
     * Get the state of the warning level.
     * @return true in case if it is enabled and false otherwise.
     */
    public final boolean isWarnEnabled() {
        return level >= Logger.LEVEL_WARN;
    }
    
    /**
     * Get the state of the error level.
     * @return true in case if it is always enabled.
     */
    public final boolean isErrorEnabled() {
        // Always true, since level is never below 0.
        return level >= Logger.LEVEL_ERROR;
    }
    
    // debug    
    /**
     * To do logging.
     * @param msg the debug message to write.
     * @param throwable an exception in case that should be stored.
     */
    public final void debug(final String msg, final Throwable throwable) {
        boolean isOk = debugWork(msg, throwable);
        // Console output does not depend on level. It depends on the console level, or on the
        // write failing while autoPrintOnConsole is set. For example, with console level warn (1),
        // an info message reaches the console only if infoWork returns false.
        if ( (printOnConsoleLevel >= Logger.LEVEL_DEBUG)
                || (!isOk && autoPrintOnConsole) ) {
            printOnConsole(Logger.LEVEL_DEBUG, msg, throwable);
        }
    }
    
    protected abstract boolean debugWork(String msg, Throwable throwable);
    
    // info    
    
    /**
     * To do logging.
     * @param msg the info message to write.
     * @param throwable an exception in case that should be stored.
     */
    public final void info(final String msg, final Throwable throwable) {
        boolean isOk = infoWork(msg, throwable);
        if ( (printOnConsoleLevel >= Logger.LEVEL_INFO)
                || (!isOk && autoPrintOnConsole) ) {
            printOnConsole(Logger.LEVEL_INFO, msg, throwable);
        }
    }
    
    protected abstract boolean infoWork(String msg, Throwable throwable);
    
    // warn    
    /**
     * To do logging.
     * @param msg the warning message to write.
     * @param throwable an exception in case that should be stored.
     */
    public final void warn(final String msg, final Throwable throwable) {
        boolean isOk = warnWork(msg, throwable);
        if ( (printOnConsoleLevel >= Logger.LEVEL_WARN)
                || (!isOk && autoPrintOnConsole) ) {
            printOnConsole(Logger.LEVEL_WARN, msg, throwable);
        }
    }
    
    protected abstract boolean warnWork(String msg, Throwable throwable);
    
    // error    
    /**
     * To do logging.
     * @param msg the error message to write.
     * @param throwable an exception in case that should be stored.     
     */
    public final void error(final String msg, final Throwable throwable) {
        boolean isOk = errorWork(msg, throwable);
        // printOnConsoleLevel is never below 0, so every error message is also printed on the
        // console.
        if ( (printOnConsoleLevel >= Logger.LEVEL_ERROR)
                || (!isOk && autoPrintOnConsole) ) {
            printOnConsole(Logger.LEVEL_ERROR, msg, throwable);
        }
    }
    
    protected abstract boolean errorWork(String msg, Throwable throwable);
    
    // work    
    private static void printOnConsole(final int level,
                                       final String msg,
                                       final Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        // The output looks like "[WARN] message". With a null message only the tag is printed.
        sb.append('[').append(LEVELS[level].toUpperCase()).append(']');
        if (msg != null) {
            sb.append(' ').append(msg);
        }
        // Locking System.out keeps the message and its stack trace together among other writers
        // that also lock System.out.
        synchronized (System.out) {
            System.out.println(sb.toString());
            if (throwable != null) {
                throwable.printStackTrace(System.out);
            }
        }
    }
}
