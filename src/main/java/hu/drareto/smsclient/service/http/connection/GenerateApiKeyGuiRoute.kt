package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

/** Builds the GUI route handler that runs [handleGenerateApiKey] through [handleGuiRoute]. */
internal fun generateApiKeyGuiRoute(ctx: HttpRouteContext): suspend (RoutingContext) -> Unit = { context ->
    context.handleGuiRoute(ctx) { handleGenerateApiKey(ctx) }
}
