/*
 * Passes the request and ctx on to handleTestWebhook on the routing context.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun testWebhookRoute(context: RoutingContext, ctx: HttpRouteContext) {
    context.handleTestWebhook(ctx)
}
