package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

/** Builds the GUI route handler that runs [handlePutConfig] through [handleGuiRoute]. */
internal fun putConfigGuiRoute(ctx: HttpRouteContext): suspend (RoutingContext) -> Unit = { context ->
    context.handleGuiRoute(ctx) { handlePutConfig(ctx) }
}
