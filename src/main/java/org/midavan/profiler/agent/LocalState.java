package org.midavan.profiler.agent;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One thread's profiling state: the call in progress and the events recorded so far.
 */
public class LocalState {
    public CallInfo callInfo = new CallInfo();

    /**
     * The events in the order they were recorded, as tag name and value.
     */
    public final List<Map.Entry<String, Object>> events = new ArrayList<>();

    public void event(Object value, int tagId) {
        events.add(new AbstractMap.SimpleImmutableEntry<>(ProfilerData.tagName(tagId), value));
    }
}
