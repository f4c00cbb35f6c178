package org.midavan.profiler.agent;

/**
 * The profiler's clock: the time it started, and the current time kept by a daemon thread so
 * that hooks read a field instead of asking the system.
 */
public class TimerCache {
    public static final long startTime = System.currentTimeMillis();
    public static final long startTimeNano = System.nanoTime();
    public static volatile long now = startTime;

    static {
        Thread timer = new Thread("profiler timer") {
            @Override
            public void run() {
                try {
                    while (true) {
                        now = System.currentTimeMillis();
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                    // the clock stops with the thread
                }
            }
        };
        timer.setDaemon(true);
        timer.start();
    }
}
