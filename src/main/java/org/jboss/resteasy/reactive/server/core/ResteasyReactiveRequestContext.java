/*
 * Holds a request's method, absolute URI and headers, each through a native method; header values
 * are then read with getHeaderString.
 */
package org.jboss.resteasy.reactive.server.core;

import org.jboss.resteasy.reactive.server.jaxrs.HttpHeadersImpl;

public class ResteasyReactiveRequestContext {

    public native String getMethod();

    public native String getAbsoluteURI();

    public native HttpHeadersImpl getHttpHeaders();

}
