package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

/**
 * Thin entry point; all request handling lives in handleCreateWebhook.
 */
internal suspend fun createWebhookRoute(call: RoutingContext, context: HttpRouteContext) {
    call.handleCreateWebhook(context)
}
