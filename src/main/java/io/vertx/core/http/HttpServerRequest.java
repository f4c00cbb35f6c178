/*
 * Exposes only the remote socket address of an HTTP server request.
 */
package io.vertx.core.http;

import io.vertx.core.net.SocketAddress;

public interface HttpServerRequest {

    SocketAddress remoteAddress();
}
