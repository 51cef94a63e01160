/*
 * A RoutingContext extension that hands the request context straight to handleGetHttpSmsStats.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.httpSmsStatsRoute(ctx: HttpRouteContext) = handleGetHttpSmsStats(ctx)
