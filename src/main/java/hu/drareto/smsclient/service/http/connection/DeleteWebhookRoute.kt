package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

/**
 * Thin entry point; all request handling lives in handleDeleteWebhook.
 */
internal suspend fun deleteWebhookRoute(call: RoutingContext, context: HttpRouteContext) {
    call.handleDeleteWebhook(context)
}
