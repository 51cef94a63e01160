// Kept out of the build (build/excluded-sources.txt): code of another version that nothing calls
// and that names classes this app does not have.
package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.pojo.ApiError
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.host
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

suspend fun handleGuiRouteSix(context: RoutingContext, routeContext: HttpRouteContext) {
    // The action is built here, before handleGuiRoute runs, whereas the other routes pass a lambda
    // that handleGuiRoute invokes itself.
    val event = guiRouteSixAction(routeContext)
    handleGuiRoute(context, routeContext, event)
}

suspend fun handlePostSend(routingContext: RoutingContext, ctx: HttpRouteContext) {
    val request = try {
        routingContext.call.receive<SendRequest>()
    } catch (_: Exception) {
        routingContext.call.respond(HttpStatusCode.BadRequest, ApiError("Invalid JSON request"))
        return
    }

    if (!ctx.hashGenerator.validate(request)) {
        routingContext.call.respond(HttpStatusCode.Unauthorized, ApiError("Invalid hash"))
        return
    }

    val allowedSubs = ctx.licenseInfo?.limitations?.connectionLimit
    // If the limit is 0 or negative, the range is empty and every subscription ID is rejected.
    if (allowedSubs != null && request.getSubId() !in 1..allowedSubs){
        routingContext.call.respond(
            HttpStatusCode.Forbidden,
            ApiError("Access to subscription ${request.getSubId()} is not included in your license (allowed: 1..$allowedSubs)")
        )
        return
    }
    val sendTime = System.currentTimeMillis()
    val messageId = UUID.randomUUID().toString()

    val event = ApiChannelExecutor.EventOfSending(
        messageId = messageId,
        numbers = request.getNumbers(),
        message = request.message,
        simCardId = request.getSubId(),
        sendTime = sendTime,
        sendResult = CompletableDeferred(),
    )

    // trySend does not suspend. It fails when the channel is full or closed, and the request then
    // gets 503.
    val pendingResult = ctx.sendChannel.trySend(event)

    if (!pendingResult.isSuccess) {
        routingContext.call.respond(HttpStatusCode.ServiceUnavailable, ApiError("Send channel is unavailable"))
        return
    }

    val sendResult = try {
        // This suspends until the executor completes the deferred. A deferred completed
        // exceptionally lands in the catch below.
        event.sendResult.await()
    } catch (e: Exception) {
        routingContext.call.respond(
            HttpStatusCode.InternalServerError,
            ApiError("Failed to process send request: ${e.message ?: "unknown error"}")
        )
        return
    }

    if (sendResult == ApiSendResult.SUCCESS) {
        // A record is written only after a successful send, so failed sends later return 404 on
        // status lookup.
        recordMessage(ctx, messageId, MessageStatus.PENDING, sendTime, request)

        // The link is the request host plus the status path, with no scheme.
        val statusLink = "${routingContext.call.request.host()}${ApiRoutes.STATUS.replace("{id}", messageId)}"
        routingContext.call.respond(MultipleStatusResponse(messageId, statusLink))
    } else {
        routingContext.call.respond(
            HttpStatusCode.BadRequest,
            ApiError(sendResult.message)
        )
    }
}

suspend fun handleGetStatus(routingContext: RoutingContext, ctx: HttpRouteContext) {

    val id = routingContext.call.parameters["id"]
    if (id.isNullOrBlank()) {
        routingContext.call.respond(HttpStatusCode.BadRequest, ApiError("Missing message ID"))
        return
    }

    val record = ctx.messageRepository.getByAppId(id)
    if (record == null) {
        routingContext.call.respond(HttpStatusCode.NotFound, ApiError("Message not found"))
        return
    }

    var status = MessageStatus.fromStatus(record.status)

    if (status == MessageStatus.PENDING) {
        status = ctx.deliveryTracker.getJobStatus(id) ?: MessageStatus.PENDING
    }

    // Only a finished send is stored as SENT; while the tracker still reports SENDING the record
    // stays PENDING, so later lookups keep asking the tracker and see a failure.
    if (status == MessageStatus.SENT) {
        ctx.messageRepository.updateStatus(record.id, MessageStatus.SENT)
    }

    try {
        routingContext.call.respond(status.dto)
    } catch (e: Throwable) {
        routingContext.call.respond(HttpStatusCode.InternalServerError, ApiError("Failed to create status response"))
    }
}
