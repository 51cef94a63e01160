/*
 * Suspend RoutingContext handler that forwards every invocation, together with its stored
 * HttpRouteContext, to handleGetSubscriptions.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.routing.RoutingContext

internal class GetSubscriptionsRoute(private val ctx: HttpRouteContext) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) = context.handleGetSubscriptions(ctx)
}
