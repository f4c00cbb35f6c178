/*
 * Names an HTTP response type that declares no methods.
 */
package org.jboss.resteasy.spi;

public interface HttpResponse {
}
