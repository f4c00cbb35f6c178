package org.midavan.profiler.instrument.enhancement;

/**
 * Holds the request hooks of the javax Undertow plugin: as this class loads,
 * EnhancerPlugin_undertow_httpEnhancers.e2 adds static dumpRequest$profiler and
 * afterRequest$profiler taking a javax.servlet.ServletRequest.
 */
public class UndertowHTTPEnhancer {
}
