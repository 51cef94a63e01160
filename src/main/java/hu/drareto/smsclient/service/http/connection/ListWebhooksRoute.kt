/*
 * Passes the request and ctx on to handleListWebhooks on the routing context.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun listWebhooksRoute(context: RoutingContext, ctx: HttpRouteContext) {
    context.handleListWebhooks(ctx)
}
