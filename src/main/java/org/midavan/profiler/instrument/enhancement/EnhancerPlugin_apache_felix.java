/*
 * Subclass of EnhancerPlugin that adds no behavior of its own; init only delegates to the parent.
 */
package org.midavan.profiler.instrument.enhancement;

import org.midavan.profiler.agent.Configuration;
import org.w3c.dom.Element;

public class EnhancerPlugin_apache_felix extends EnhancerPlugin {

    @Override
    public void init(Element root, Configuration conf) {
        super.init(root, conf);
    }

}
