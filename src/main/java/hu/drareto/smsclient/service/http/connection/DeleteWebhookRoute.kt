/*
 * Passes the request and ctx on to handleDeleteWebhook on the routing context.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun deleteWebhookRoute(context: RoutingContext, ctx: HttpRouteContext) {
    context.handleDeleteWebhook(ctx)
}
