package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.pojo.ApiAllowSmsWhileRoamingRequest
import hu.drareto.smsclient.service.http.pojo.ApiError
import hu.drareto.smsclient.service.http.pojo.ApiIncomingSmsForwardingRequest
import hu.drareto.smsclient.service.http.pojo.ApiSimpleResult
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

//region Handlers

private suspend fun RoutingContext.handleStartSmsService(ctx: HttpRouteContext) {
    // The reply only says the start was asked for. It does not report whether the service is
    // running.
    ctx.controller.startSmsService()
    call.respond(ApiSimpleResult(success = true, message = "SMS service start requested."))
}

private suspend fun RoutingContext.handleStopSmsService(ctx: HttpRouteContext) {
    ctx.controller.stopSmsService()
    call.respond(ApiSimpleResult(success = true, message = "SMS service stop requested."))
}

private suspend fun RoutingContext.handleStartMcpService(ctx: HttpRouteContext) {
    ctx.controller.startMcpService()
    call.respond(ApiSimpleResult(success = true, message = "MCP service start requested."))
}

private suspend fun RoutingContext.handleStopMcpService(ctx: HttpRouteContext) {
    ctx.controller.stopMcpService()
    call.respond(ApiSimpleResult(success = true, message = "MCP service stop requested."))
}

private suspend fun RoutingContext.handleRestartHttpService(ctx: HttpRouteContext) {
    ctx.controller.restartHttpService()
    call.respond(ApiSimpleResult(success = true, message = "HTTP service restart requested."))
}

private suspend fun RoutingContext.handleSmsForwarding(ctx: HttpRouteContext) {
    // A null from receiveNullable is turned into an exception, so a missing body and one that
    // fails to parse both end in the same 400 reply below.
    val request = try {
        call.receiveNullable<ApiIncomingSmsForwardingRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<ApiIncomingSmsForwardingRequest>())
    } catch (e: Exception) {
        // The status is set before respond so the error body goes out as 400 rather than the
        // default status. The return keeps the controller from being called without a request.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Invalid request body: ${e.message ?: "unknown error"}"))
        return
    }

    ctx.controller.toggleIncomingSmsForwarding(request.simSlotIndex, request.enabled)
    call.respond(ApiSimpleResult(success = true))
}

private suspend fun RoutingContext.handleSmsRoaming(ctx: HttpRouteContext) {
    val request = try {
        call.receiveNullable<ApiAllowSmsWhileRoamingRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<ApiAllowSmsWhileRoamingRequest>())
    } catch (e: Exception) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Invalid request body: ${e.message ?: "unknown error"}"))
        return
    }

    ctx.controller.toggleAllowSmsWhileRoaming(request.simSlotIndex, request.enabled)
    call.respond(ApiSimpleResult(success = true))
}

//endregion
