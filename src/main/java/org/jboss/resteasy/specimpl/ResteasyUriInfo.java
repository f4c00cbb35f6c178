/*
 * Yields the request URI as a java.net.URI through a native accessor.
 */
package org.jboss.resteasy.specimpl;

import java.net.URI;

public class ResteasyUriInfo {

    public native URI getRequestUri();

}
