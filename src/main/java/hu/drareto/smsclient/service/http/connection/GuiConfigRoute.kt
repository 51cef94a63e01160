/*
 * Passes handleGetConfig as the block to handleGuiRoute, and both receive the same ctx.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.guiConfigRoute(ctx: HttpRouteContext) =
	handleGuiRoute(ctx) { handleGetConfig(ctx) }
