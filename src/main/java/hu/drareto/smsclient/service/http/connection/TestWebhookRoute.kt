package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

/**
 * Thin entry point; all request handling lives in handleTestWebhook.
 */
internal suspend fun testWebhookRoute(call: RoutingContext, context: HttpRouteContext) {
    call.handleTestWebhook(context)
}
