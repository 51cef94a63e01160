/*
 * Suspend RoutingContext handler that forwards every invocation, with its stored HttpRouteContext,
 * to handleGetStatus.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal class GetStatusRoute(private val ctx: HttpRouteContext) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) = context.handleGetStatus(ctx)
}
