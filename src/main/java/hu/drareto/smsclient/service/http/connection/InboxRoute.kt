/*
 * A RoutingContext extension that hands the request context straight to handleGetInbox.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.inboxRoute(ctx: HttpRouteContext) = handleGetInbox(ctx)
