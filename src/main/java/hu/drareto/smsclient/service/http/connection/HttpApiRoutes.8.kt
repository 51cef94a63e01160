package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.pojo.ApiError
import hu.drareto.smsclient.service.http.pojo.ApiReconnectRequest
import hu.drareto.smsclient.service.http.pojo.ApiSimpleResult
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

// Reads a reconnect request, reconnects the SIM slot and replies with the result,
// or replies with a bad request error when the body cannot be read.
private suspend fun RoutingContext.handleReconnect(ctx: HttpRouteContext) {
    val request = try {
        // A null body is thrown as a conversion failure so it gets the same bad request reply as
        // unparsable content.
        call.receiveNullable<ApiReconnectRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<ApiReconnectRequest>())
    } catch (ex: Exception) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiError("Invalid request body: ${ex.message ?: "unknown error"}")
        )
        // Returning here prevents a reconnect and a second response.
        return
    }

    ctx.controller.reconnectConnection(request.simSlotIndex)
    // Success is sent only after reconnectConnection returns without throwing.
    call.respond(ApiSimpleResult(true))
}
