/*
 * A RoutingContext extension that hands the request context straight to handleGetLogSources.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.logSourcesRoute(ctx: HttpRouteContext) = handleGetLogSources(ctx)
