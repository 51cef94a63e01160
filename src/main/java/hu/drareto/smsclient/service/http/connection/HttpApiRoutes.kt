package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

suspend fun handleGuiRouteSix(context: RoutingContext, routeContext: HttpRouteContext) {
    // The action is built here, before handleGuiRoute runs, whereas the other routes pass a lambda
    // that handleGuiRoute invokes itself.
    val event = guiRouteSixAction(routeContext)
    handleGuiRoute(context, routeContext, event)
}

suspend fun handleStartMcpRoute(context: RoutingContext, routeContext: HttpRouteContext) {
    handleGuiRoute(context, routeContext) {
        handleStartMcpService(it, routeContext)
    }
}

suspend fun handleStopMcpRoute(context: RoutingContext, routeContext: HttpRouteContext) {
    handleGuiRoute(context, routeContext) {
        handleStopMcpService(it, routeContext)
    }
}

suspend fun handleSmsForwardingRoute(context: RoutingContext, routeContext: HttpRouteContext) {
    handleGuiRoute(context, routeContext) {
        handleSmsForwarding(it, routeContext)
    }
}

/**
 * This route calls handleGetAuthInfo directly instead of going through handleGuiRoute like the
 * other routes.
 */
suspend fun handleGetAuthInfoRoute(context: RoutingContext, routeContext: HttpRouteContext) {
    handleGetAuthInfo(context, routeContext)
}
