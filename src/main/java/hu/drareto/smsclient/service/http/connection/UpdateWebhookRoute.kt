package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

/**
 * Thin entry point; all request handling lives in handleUpdateWebhook.
 */
internal suspend fun updateWebhookRoute(call: RoutingContext, context: HttpRouteContext) {
    call.handleUpdateWebhook(context)
}
