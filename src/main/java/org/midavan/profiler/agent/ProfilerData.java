package org.midavan.profiler.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tag dictionary (name and id of every event tag) and the settings that hooks read.
 */
public class ProfilerData {
    private static final Map<String, Integer> TAG_IDS = new HashMap<>();
    private static final List<String> TAG_NAMES = new ArrayList<>();

    public static final int PARAM_CALL_IDLE = resolveTag("call.idle");

    /**
     * Whether the texts of JMS text messages are recorded; off unless the configuration says so.
     */
    public static boolean LOG_JMS_TEXT;

    public static synchronized int resolveTag(String name) {
        Integer id = TAG_IDS.get(name);
        if (id == null) {
            id = TAG_NAMES.size();
            TAG_NAMES.add(name);
            TAG_IDS.put(name, id);
        }
        return id;
    }

    public static synchronized String tagName(int id) {
        return TAG_NAMES.get(id);
    }
}
