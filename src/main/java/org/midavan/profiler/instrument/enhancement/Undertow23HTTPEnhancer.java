package org.midavan.profiler.instrument.enhancement;

/**
 * Holds the request hooks of the Undertow 2.3 plugin: as this class loads,
 * EnhancerPlugin_undertow23_httpEnhancers.e2 adds static dumpRequest$profiler and
 * afterRequest$profiler taking a jakarta.servlet.ServletRequest.
 */
public class Undertow23HTTPEnhancer {
}
