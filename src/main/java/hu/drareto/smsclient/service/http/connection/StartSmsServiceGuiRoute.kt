package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

/** Builds the GUI route handler that starts the SMS service through [handleGuiRoute]. */
internal fun startSmsServiceGuiRoute(ctx: HttpRouteContext): suspend (RoutingContext) -> Unit = { context ->
    context.handleGuiRoute(ctx) { handleStartSmsService(ctx) }
}
