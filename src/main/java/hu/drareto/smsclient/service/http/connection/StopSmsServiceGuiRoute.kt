package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

/** Builds the GUI route handler that stops the SMS service through [handleGuiRoute]. */
internal fun stopSmsServiceGuiRoute(ctx: HttpRouteContext): suspend (RoutingContext) -> Unit = { context ->
    context.handleGuiRoute(ctx) { handleStopSmsService(ctx) }
}
