/*
 * Checks that CPU tracking started after an earlier tracking session has stopped still measures a
 * busy thread. A stop, a pause, a fresh start and 2.5 s of busy work are followed by bounds on the
 * average and minimum CPU.
 */
package com.zalnoren.tee.report;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OSProbeTest {

    private static void busy(long ms) {
        double x = 0;
        // Spins on arithmetic until the deadline; the assert keeps x in use.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; )
            x += Math.sqrt(x + 1);
        assertTrue(x > 0);
    }

    @Test
    public void tracksATestThatStartsAfterTrackingPaused() throws Exception {
        OSProbe.stopTracking(OSProbe.startTracking());
        // 1.5 s with no session active before the measured one starts.
        Thread.sleep(1500);
        JVMTrackData data = OSProbe.startTracking();
        busy(2500);
        OSProbe.stopTracking(data);
        OSProbe.stopPolling();
        assertTrue(data.toString(), data.cpuAvg > 50);
        assertTrue(data.toString(), data.cpuMin > 30 && data.cpuMin <= data.cpuMax);
    }
}
