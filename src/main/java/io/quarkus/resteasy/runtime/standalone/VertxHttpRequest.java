/*
 * Reports a request's URI info, HTTP method and remote address through native accessors; the full
 * request URI is reached via getUri().getRequestUri().
 */
package io.quarkus.resteasy.runtime.standalone;

import org.jboss.resteasy.specimpl.ResteasyUriInfo;

public class VertxHttpRequest {

    public native ResteasyUriInfo getUri();

    public native String getHttpMethod();

    public native String getRemoteAddress();
}
