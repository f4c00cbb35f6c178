/*
 * Returns a named header's value as a string through a native method.
 */
package org.jboss.resteasy.reactive.server.jaxrs;

public class HttpHeadersImpl {

    public native String getHeaderString(String header);

}
