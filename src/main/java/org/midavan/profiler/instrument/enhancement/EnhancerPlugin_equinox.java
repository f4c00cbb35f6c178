/*
 * Declares an EnhancerPlugin subclass whose init passes params and configuration unchanged to the
 * parent, adding no behavior.
 */
package org.midavan.profiler.instrument.enhancement;

import org.midavan.profiler.agent.Configuration;
import org.w3c.dom.Element;

public class EnhancerPlugin_equinox extends EnhancerPlugin {
	@Override
	public void init(Element params, Configuration configuration) {
		super.init(params, configuration);
	}
}
