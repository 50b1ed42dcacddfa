/*
 * Stand-in for the maker's OS information library, which can't be had: the process id and the
 * process figures of this JVM, read from /proc on Linux.
 */
package com.zalnoren.util.os;

import java.io.File;
import java.io.IOException;

public final class OsInfo {

    private OsInfo() {
    }

    /**
     * Returns the OS information of this system.
     *
     * @throws UnsupportedOperationException where there is no /proc
     */
    public static OsInfo getSystemInfo() {
        if (!new File("/proc/self/stat").canRead())
            throw new UnsupportedOperationException("No /proc on this system");
        return new OsInfo();
    }

    /**
     * Returns the id of this JVM's process.
     */
    public int getPID() throws IOException {
        return Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
    }

    public ProcessInfo getProcessInfo(int pid) throws IOException {
        return new ProcessInfo(new File("/proc/" + pid));
    }
}
