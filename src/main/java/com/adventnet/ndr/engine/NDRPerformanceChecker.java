/*
 * startPerformanceCheckScheduler creates one scheduler, which runs the first check at once and
 * then every five minutes. stopPerformanceCheckScheduler cancels it with shutdownNow and clears
 * the field, so a later start creates a new one. Both methods synchronize on the class, so the
 * field is checked and set under one lock.
 */
package com.adventnet.ndr.engine;

import java.lang.management.ManagementFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Every five minutes logs the heap in use against its maximum and the process CPU load, with a
 * warning above nine tenths of the heap.
 */
public class NDRPerformanceChecker {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.engine");
    private static ScheduledExecutorService scheduler = null;

    public static synchronized void startPerformanceCheckScheduler() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // At a fixed rate, each run is timed from the start of the previous one rather than
            // from its end.
            scheduler.scheduleAtFixedRate(NDRPerformanceChecker::checkPerformance, 0, 5, TimeUnit.MINUTES);
        }
    }

    public static synchronized void stopPerformanceCheckScheduler() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private static void checkPerformance() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // getProcessCpuLoad needs the com.sun.management interface, so this cast throws
        // ClassCastException on a JVM whose bean does not implement it.
        double cpuLoad = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
        String status = "NDR performance: heap in use " + (used >> 20) + " MB of " + (runtime.maxMemory() >> 20) + " MB, process CPU load " + cpuLoad;
        // The warning threshold is 90% of the maximum heap. With a 1024 MB maximum the limit is
        // 921.6 MB, so 950 MB in use logs a warning and 900 MB logs info.
        if (used > runtime.maxMemory() * 0.9) {
            LOGGER.warning(status);
        } else {
            LOGGER.info(status);
        }
    }
}
