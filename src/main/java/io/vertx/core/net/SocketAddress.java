/*
 * Reduces a socket address to its host address as a string.
 */
package io.vertx.core.net;

public interface SocketAddress {

    String hostAddress();
}
