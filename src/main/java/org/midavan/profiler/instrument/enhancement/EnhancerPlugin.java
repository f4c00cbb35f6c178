package org.midavan.profiler.instrument.enhancement;

import java.util.Collections;
import java.util.Map;

import org.midavan.profiler.agent.Configuration;
import org.w3c.dom.Element;

/**
 * A plugin that the configuration lists. Its enhancers are the map of the class named as the
 * plugin plus {@code Enhancers}, keyed by slash-separated class name; a plugin without such a
 * class enhances nothing.
 */
public class EnhancerPlugin {
    private Map<String, ClassEnhancer> enhancers = Collections.emptyMap();

    @SuppressWarnings("unchecked")
    public void init(Element params, Configuration configuration) {
        try {
            enhancers = (Map<String, ClassEnhancer>) Class.forName(getClass().getName() + "Enhancers").getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            // no enhancers for this plugin
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public ClassEnhancer getEnhancer(String className) {
        return enhancers.get(className);
    }
}
