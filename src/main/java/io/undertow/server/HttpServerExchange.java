/*
 * Declares the nanosecond request-start getter that Connectors reads.
 */
package io.undertow.server;

public class HttpServerExchange {
    public native long getRequestStartTime();
}
