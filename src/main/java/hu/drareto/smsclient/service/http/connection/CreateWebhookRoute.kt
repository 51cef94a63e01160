/*
 * Passes the request and ctx on to handleCreateWebhook on the routing context.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun createWebhookRoute(context: RoutingContext, ctx: HttpRouteContext) {
    context.handleCreateWebhook(ctx)
}
