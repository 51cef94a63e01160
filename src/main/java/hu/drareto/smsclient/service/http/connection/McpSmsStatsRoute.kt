/*
 * A RoutingContext extension that hands the request context straight to handleGetMcpSmsStats.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.mcpSmsStatsRoute(ctx: HttpRouteContext) = handleGetMcpSmsStats(ctx)
