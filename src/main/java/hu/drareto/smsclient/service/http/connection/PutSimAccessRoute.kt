/*
 * Suspend RoutingContext handler that forwards every invocation, with its stored HttpRouteContext,
 * to handlePutSimAccess.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal class PutSimAccessRoute(private val ctx: HttpRouteContext) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) = context.handlePutSimAccess(ctx)
}
