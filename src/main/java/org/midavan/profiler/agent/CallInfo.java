package org.midavan.profiler.agent;

/**
 * What is measured of the call a thread is serving.
 */
public class CallInfo {
    /**
     * Milliseconds the request waited in the server's queue before it was served.
     */
    public int queueWaitDuration;
}
