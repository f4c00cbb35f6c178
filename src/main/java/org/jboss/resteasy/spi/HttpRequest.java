/*
 * Lets a request hand out its headers as a Jakarta REST HttpHeaders.
 */
package org.jboss.resteasy.spi;

import jakarta.ws.rs.core.HttpHeaders;

public interface HttpRequest {

    HttpHeaders getHttpHeaders();

}
