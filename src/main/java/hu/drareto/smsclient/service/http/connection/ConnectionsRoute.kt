/*
 * A RoutingContext extension that hands the request context straight to handleGetConnections.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.connectionsRoute(ctx: HttpRouteContext) = handleGetConnections(ctx)
