/*
 * Stand-in for the maker's framework logger interface, which can't be had: the members that
 * TEE's LogServiceLogger calls.
 */
package com.zalnoren.util.log;

public interface Logger {

    void debug(long bundleId, String message, Throwable throwable);

    void info(long bundleId, String message);

    void warning(long bundleId, String message, Throwable throwable);

    void error(long bundleId, String message, Throwable throwable);
}
