package com.zalnoren.tee.report;

import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.util.os.OsInfo;
import com.zalnoren.util.os.ProcessInfo;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/** 
 * Polls the OS library for the JVM process CPU usage and memory.
 * For each tracked test case there are three CPU parameters that are logged:<br>
 * - maximal CPU usage<br>
 * - minimal CPU usage<br>
 * - average CPU usage
 */
public final class OSProbe implements Runnable
{
    /**
     * Singleton instance
     */
    private static OSProbe instance;

    /**
     * Polling delay, ms.
     */
    private static final long POLL_INTERVAL = 1000L;

    /**
     * OS library info utility object, <code>null</code> if unavailable
     */
    private static final Object OSINFO;

    /**
     * Polling thread
     */
    private Thread runnerThread;

    /**
     * Process ID
     */
    private final int pid;

    /**
     * Monitor
     */
    private static final Object MONITOR = new Object();

    /**
     * Polled data
     */
    private final List polls;

    /**
     * Marks representing TC tracking data holders
     */
    private final List marks;

    /**
     * Running/termination flag
     */
    private volatile boolean running;

    /**
     * Polling flag
     */
    private volatile boolean poll;

    /**
     * Any Throwable from the lookup leaves OSINFO null. That disables all tracking for the life of
     * the class, and startTracking then only returns empty JVMTrackData objects.
     */
    static
    {
        OsInfo osInfo = null;
        try
        {
            osInfo = OsInfo.getSystemInfo();
        }
        catch(Throwable t)
        {
            if(LogManager.isWarnEnabled())
            {
                LogManager.warn("Failed to obtain SystemInfo object, process polling disabled", t);
            }
        }
        OSINFO = osInfo;
    }

    /**
     * Constructor
     */
    private OSProbe()
    {
        // A value of -1 means the PID is unknown. startTracking0 and getProcInfo both test for it
        // and do nothing while it holds.
        int tmppid = -1;
        try
        {
            if(OSINFO != null)
            {
                // obtain process ID
                tmppid = ((OsInfo) OSINFO).getPID();
            }
        }
        catch(Throwable t)
        {
            // PID stays unknown, polling is disabled
        }
        this.pid = tmppid;
        // The initial capacity of 600 polls at POLL_INTERVAL of 1000 ms covers about ten minutes
        // before the first growth. The list is a Vector because the polling thread appends while
        // update0 reads.
        polls = new Vector(600, 300);
        marks = new Vector();
    }

    /**
     * Starts monitoring the JVM CPU usage
     *
     * @return An empty <code>JVMTrackData</code> object if the OSLib is missing,
     * <code>null</code> if the process ID is unknown
     */
    public static synchronized JVMTrackData startTracking()
    {
        // Without OS info an empty JVMTrackData is returned, and no instance or polling thread is
        // created.
        if(OSINFO == null)
        {
            return new JVMTrackData();
        }
        
        if(instance == null)
        {
            // create the instance OSProbe object
            instance = new OSProbe();
        }
        return instance.startTracking0();
    }

    /**
     * Starts monitoring the JVM CPU usage
     *
     * @return A <code>JVMTrackData</code> object or <code>null</code> if
     * the OSLib is missing or the process ID is unknown
     */
    private JVMTrackData startTracking0()
    {
        if(pid != -1 && OSINFO != null)
        {
            JVMTrackData data = new JVMTrackData();
            // When polling is not running, or paused because no marks remain, old marks and polls
            // are discarded, so indexes in earlier JVMTrackData objects no longer match the list.
            if(!running || !poll)
            {
                marks.clear();
                polls.clear();
                poll = true;

                // initialize the polling
                if(runnerThread == null)
                {
                    running = true;
                    // start polling thread
                    runnerThread = new Thread(this, "OSProbe thread");
                    runnerThread.start();
                }
                else
                {
                    synchronized(MONITOR)
                    {
                        // wake it up
                        MONITOR.notify();
                    }
                }
            }
            else
            {
                // While polling runs, the new mark starts at the last recorded poll, so that
                // sample is included. With 5 polls stored, index becomes 4.
                if(!polls.isEmpty())
                {
                // we just need to note the current size and the
                // polling shall continue from there
                    data.index = polls.size() - 1;
                }
            }
            // The mark must be registered here, because update0 and stopTracking0 ignore data that
            // is not in marks.
            marks.add(data);
            ProcessInfo pInfo = (ProcessInfo)getProcInfo();
            if(pInfo != null)
            {
                // note the memory at start
                data.memStart = pInfo.getVmRSS();
            }
            return data;
        }
        return null;
    }

    /**
     * Updates CPU measurements for <code>data</code>
     *
     * @param data an <code>JVMTrackData</code> object part of the TC
     */
    public static void update(JVMTrackData data)
    {
        if(instance == null || OSINFO == null
                || data == null)
        {
            return;
        }
        instance.update0(data);
    }

    /**
     * Updates CPU measurements for <code>data</code>
     *
     * @param data an <code>JVMTrackData</code> object part of the TC
     */
    private void update0(JVMTrackData data)
    {
        // if data is not part of polling then skip it
        if(marks.indexOf(data) == -1)
        {
            return;
        }

        ProcessInfo pInfo = (ProcessInfo)getProcInfo();
        if(pInfo != null)
        {
            // note the memory at end
            data.memEnd = pInfo.getVmRSS();
        }

        // The size is read once, which bounds the loop while the polling thread keeps appending.
        int pos = polls.size();
        // update0 runs again from stopTracking0, so the average is rebuilt from zero and cpuMin
        // from the first sample. cpuMax is not reset, so repeated updates can only widen it.
        data.cpuAvg = 0;

        // set min, max and overall average values for this TC
        for (int i = data.index; i < pos; i++)
        {
            float tmp = ((Float)polls.get(i)).floatValue();
            if(i == data.index || data.cpuMin > tmp) data.cpuMin = tmp;
            if(data.cpuMax < tmp) data.cpuMax = tmp;

            data.cpuAvg += tmp;
        }

        //Calculate the average CPU usage
        if(pos > 0 && data.index != pos)
        {
            //Get the TC polls count, of the samples summed above
            int pollCount = pos - data.index;
            // With index 4 and 10 polls, 6 samples summing to 120 give an average of 20.
            data.cpuAvg /= pollCount;
        }
        else
        {
            // With no samples since the mark, the average is 0.
            data.cpuAvg = 0;
        }
    }

    /**
     * Stops monitoring the JVM CPU usage and cals {@link #update}()
     */
    public static synchronized void stopTracking(JVMTrackData data)
    {
        if(instance == null || OSINFO == null || data == null)
        {
            return;
        }

        instance.stopTracking0(data);
    }

    /**
     * Stops monitoring the JVM CPU usage and cals {@link #update}()
     */
    private void stopTracking0(JVMTrackData data)
    {
        // if data is not part of polling then skip it
        if(marks.indexOf(data) == -1)
        {
            return;
        }

        // update must run before remove, because update0 skips data that is no longer in marks.
        update(data);
        marks.remove(data);
        
        // if no pending tracking requests
        if(marks.isEmpty())
        {
            // set poll to false
            poll = false;
        }
    }

    /**
     * Stops the polling thread
     */
    public static synchronized void stopPolling()
    {
        // first check if instanciated
        if(instance == null)
        {
            return;
        }
        // Clearing the instance makes the next startTracking build a new probe, with empty lists
        // and a new thread.
        instance.terminate();
        instance = null;
    }

    /**
     * Sets the running flag to false and interrupts the polling thread
     */
    private void terminate()
    {
        // running is cleared before the interrupt, so the thread exits through the loop condition
        // once it wakes.
        this.running = false;
        if(runnerThread != null) runnerThread.interrupt();
    }

    /**
     * Starts polling the OSLib for the JVM CPU usage and adds the current
     * poll. Poll period is {@link #POLL_INTERVAL} ms.
     */
    public void run()
    {
        try
        {
            // The process info is fetched once per thread. If it is null, the thread keeps looping
            // but records no polls.
            ProcessInfo pInfo = (ProcessInfo)getProcInfo();

            // run while running is not false
            while(running)
            {
                try
                {
                    // if disabled by all test cases tracking
                    while(!poll)
                    {
                        // The wait sits inside a loop over poll, so a notify or interrupt that
                        // arrives while poll is still false only leads to another wait.
                        synchronized(MONITOR)
                        {
                            // wait until enabled or terminated
                            MONITOR.wait();
                        }
                    }

                    // re-poll every POLL_INTERVAL ms
                    Thread.sleep(POLL_INTERVAL);
                    if(pInfo != null)
                    {
                    // if there is an OS stats utility object ref
                    // obtain the process CPU usage in %
                        float cpu = pInfo.getCPUUsage();
                    // and add that to the list
                        polls.add(new Float(cpu));
                    }
                }
                catch (InterruptedException ie)
                {
                    // Throwing InterruptedException clears the interrupt status, so this is
                    // usually false. Termination is then seen through the running check.
                    if(Thread.interrupted())
                    {
                        // we're in termination now
                        return;
                    }
                }
            }
        }
        finally
        {
            // running is also cleared when the loop ends by an exception.
            running = false;
        }
    }

    /**
     * Returns a <code>ProcessInfo</code> object or <code>null</code>
     *
     * @return a <code>ProcessInfo</code> object or <code>null</code>
     */
    private Object getProcInfo()
    {
        ProcessInfo pInfo = null;
        
        if(OSINFO != null && pid != -1)
        {
            try
            {
                //Get the process CPU time
                pInfo = ((OsInfo) OSINFO).getProcessInfo(pid);
                if(pInfo != null)
                {
                    // initializes
                    pInfo.getCPUUsage();
                }
            }
            catch(IOException ioe)
            {
                // just log the error and
                // return what was obtained
                if(LogManager.isErrorEnabled())
                {
                    LogManager.error(getClass().getName()
                            + " error getting process info for PID: "
                            + pid, ioe);
                }
            }
            catch (Throwable t)
            {
                if(LogManager.isErrorEnabled())
                {
                    LogManager.error(getClass().getName()
                            + " error initializing process info utilities!", t);
                }
            }
        }
        return pInfo;
    }
}
