/*
 * Passes the request and ctx on to handleGetWebhookLogs on the routing context.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal suspend fun getWebhookLogsRoute(context: RoutingContext, ctx: HttpRouteContext) {
    context.handleGetWebhookLogs(ctx)
}
