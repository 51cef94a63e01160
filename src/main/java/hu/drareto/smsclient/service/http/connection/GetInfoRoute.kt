/*
 * Suspend RoutingContext handler that forwards every invocation, with its stored HttpRouteContext,
 * to handleGetInfo.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal class GetInfoRoute(private val ctx: HttpRouteContext) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) = context.handleGetInfo(ctx)
}
