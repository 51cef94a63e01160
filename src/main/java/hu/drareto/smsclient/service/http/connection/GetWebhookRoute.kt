/*
 * Passes the request and ctx on to handleGetWebhook on the routing context.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun getWebhookRoute(context: RoutingContext, ctx: HttpRouteContext) {
    context.handleGetWebhook(ctx)
}
