/*
 * Gives access to the HTTP server request behind a routing context.
 */
package io.vertx.ext.web;

import io.vertx.core.http.HttpServerRequest;

public interface RoutingContext {

    HttpServerRequest request();
}
