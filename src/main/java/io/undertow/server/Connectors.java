/*
 * Converts the exchange's nanosecond start time into wall-clock milliseconds using TimerCache's
 * paired start times. It subtracts that from the cached current time and adds any positive wait to
 * the current thread's CallInfo. A flag shared by all calls turns this off after the getter first
 * throws.
 */
package io.undertow.server;

import org.midavan.profiler.agent.CallInfo;
import org.midavan.profiler.agent.Profiler;
import org.midavan.profiler.agent.TimerCache;

public class Connectors {
    private volatile static boolean skipRequestTime$profiler;

    public static void dumpQueueWaitTime$profiler(final HttpServerExchange exchange) {
        if (exchange == null || skipRequestTime$profiler) return;
        final long msCurrentTime = TimerCache.now; // ms
        long nsRequestStartTime;
        try {
            nsRequestStartTime = exchange.getRequestStartTime(); // ns
        } catch (Throwable t) {
            skipRequestTime$profiler = true;
            return;
        }
        if (nsRequestStartTime == 0 || nsRequestStartTime == -1) return;
        final long nsStartTime = TimerCache.startTimeNano; // ns
        final long msStartTime = TimerCache.startTime; // ms
        // E.g. 5,250,000,000 minus 5,000,000,000 ns gives a delta of 250 ms after startTime.
        final long delta = (nsRequestStartTime - nsStartTime)/ 1000000L;
        if (delta <= 0) return;
        final long msRequestStartTime = msStartTime + delta;
        final long queueWaitTime = msCurrentTime - msRequestStartTime; // ms
        if (queueWaitTime > 0) {
            final CallInfo callInfo = Profiler.getState().callInfo;
            callInfo.queueWaitDuration += queueWaitTime;
        }
    }
}
