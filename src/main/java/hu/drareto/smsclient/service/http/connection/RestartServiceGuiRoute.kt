package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

/** Builds the GUI route handler that restarts the HTTP service through [handleGuiRoute]. */
internal fun restartServiceGuiRoute(ctx: HttpRouteContext): suspend (RoutingContext) -> Unit = { context ->
    context.handleGuiRoute(ctx) { handleRestartHttpService(ctx) }
}
