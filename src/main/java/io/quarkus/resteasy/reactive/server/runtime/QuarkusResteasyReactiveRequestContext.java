/*
 * Adds a native accessor for the Vert.x routing context to the inherited method, absolute URI and
 * header getters; from the context, request().remoteAddress().hostAddress() yields the client
 * host.
 */
package io.quarkus.resteasy.reactive.server.runtime;

import io.vertx.ext.web.RoutingContext;

import org.jboss.resteasy.reactive.server.core.ResteasyReactiveRequestContext;

public class QuarkusResteasyReactiveRequestContext extends ResteasyReactiveRequestContext {

    public native RoutingContext getContext();

}
