package org.midavan.profiler.agent;

/**
 * What the added hooks call: events go to the calling thread's {@link LocalState}.
 */
public class Profiler {
    private static final ThreadLocal<LocalState> STATE = ThreadLocal.withInitial(LocalState::new);

    public static LocalState getState() {
        return STATE.get();
    }

    public static void event(Object value, String tag) {
        getState().event(value, ProfilerData.resolveTag(tag));
    }

    /**
     * A failure inside a hook is recorded, never passed to the profiled code.
     */
    public static void pluginException(Throwable t) {
        event(StringUtils.throwableToString(t), "exception");
    }
}
