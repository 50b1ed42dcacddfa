/*
 * Stand-in for the maker's OS information library, which can't be had: the memory and CPU figures
 * of one process, read from /proc on Linux.
 */
package com.zalnoren.util.os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class ProcessInfo {

    /** Clock ticks a second, as Linux reports them in /proc. */
    private static final long TICKS = 100;

    private final File dir;
    private long lastTicks = -1;
    private long lastTime;

    ProcessInfo(File dir) throws IOException {
        if (!dir.isDirectory())
            throw new IOException("No such process: " + dir);
        this.dir = dir;
    }

    /**
     * Returns the resident memory of the process in bytes, -1 when it can't be read.
     */
    public long getVmRSS() {
        try {
            String[] parts = readLine("status", "VmRSS:").trim().split("\\s+");
            return Long.parseLong(parts[0]) * 1024;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Returns the CPU use of the process in percent since the previous call (0 at the first, and
     * when it can't be read).
     */
    public synchronized float getCPUUsage() {
        String stat;
        try {
            stat = readLine("stat", null);
        } catch (IOException e) {
            return 0;
        }
        // the fields after the command name, which is in parentheses: utime and stime are 14 and 15
        String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
        long ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
        long now = System.currentTimeMillis();
        float usage = 0;
        if (lastTicks >= 0 && now > lastTime)
            usage = (ticks - lastTicks) * 1000f / TICKS * 100f / (now - lastTime);
        lastTicks = ticks;
        lastTime = now;
        return usage;
    }

    private String readLine(String file, String prefix) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(new File(dir, file)));
        try {
            for (String line; (line = in.readLine()) != null; )
                if (prefix == null || line.startsWith(prefix))
                    return prefix == null ? line : line.substring(prefix.length());
        } finally {
            in.close();
        }
        throw new IOException("No " + prefix + " in " + file);
    }
}
