/*
 * Passes the request and ctx on to handleUpdateWebhook on the routing context.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun updateWebhookRoute(context: RoutingContext, ctx: HttpRouteContext) {
    context.handleUpdateWebhook(ctx)
}
