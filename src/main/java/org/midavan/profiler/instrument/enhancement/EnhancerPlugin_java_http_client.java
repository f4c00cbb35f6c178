/*
 * Declares a plugin type that adds nothing beyond EnhancerPlugin.
 */
package org.midavan.profiler.instrument.enhancement;

public class EnhancerPlugin_java_http_client extends EnhancerPlugin {}
