/*
 * Subclasses EnhancerPlugin without adding any fields or overriding methods.
 */
package org.midavan.profiler.instrument.enhancement;

public class EnhancerPlugin_liferay extends EnhancerPlugin {

    /**
     * Implicitly calls the superclass no-argument constructor and does nothing else.
     */
    public EnhancerPlugin_liferay() {
    }
}
