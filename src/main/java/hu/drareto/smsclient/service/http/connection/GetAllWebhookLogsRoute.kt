/*
 * Passes the request and ctx on to handleGetAllWebhookLogs on the routing context.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun getAllWebhookLogsRoute(context: RoutingContext, ctx: HttpRouteContext) {
    context.handleGetAllWebhookLogs(ctx)
}
