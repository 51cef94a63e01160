@file:JvmName("HttpApiRoutesKt")

package hu.drareto.smsclient.service.http.connection

import android.telephony.SubscriptionManager
import hu.drareto.smsclient.service.http.pojo.ApiError
import hu.drareto.smsclient.service.http.pojo.ApiSendSmsRequest
import hu.drareto.smsclient.service.http.pojo.ApiSendSmsResponse
import hu.drareto.smsclient.service.mcp.connection.tools.sendsms.queue.McpOutgoingSmsQueue
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.random.Random

// Handles an SMS send request: checks it against the subscriptions and license limits,
// queues the message and responds with the outcome.
private suspend fun RoutingContext.handleSendSms(ctx: HttpRouteContext) {
    // Read and parse JSON body, with a specific error message on failure
    val request = try {
        call.receive<ApiSendSmsRequest>()
    } catch (e: Exception) {
        val details = e.message ?: "unknown error"
        call.respond(
            HttpStatusCode.BadRequest,
            ApiError("Invalid request body: $details")
        )
        return
    }

    // Validate required fields
    if (request.to.isBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiError("Missing required parameter: to")
        )
        return
    }

    // isBlank also rejects whitespace-only text.
    if (request.text.isBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiError("Missing required parameter: text")
        )
        return
    }

    // SecurityException is caught before Exception so permission errors map to 403 rather than
    // 500.
    try {
        // Apply the license connection limit; disabled subscriptions are excluded first.
        val subscriptionManager = ctx.appContext.getSystemService(SubscriptionManager::class.java)
        if (subscriptionManager == null) {
            call.respond(
                HttpStatusCode.InternalServerError,
                ApiError("SubscriptionManager is not available")
            )
            return
        }
        // A null list from the system is treated the same as having no subscriptions.
        val activeSubscriptions = subscriptionManager.activeSubscriptionInfoList
            ?.filter { !ctx.disabledSubscriptionIds.contains(it.subscriptionId) }
            ?: emptyList()

        val subscriptions = run {
            // A negative limit is clamped to 0, so take(0) leaves the list empty and the request
            // fails below as having no active subscriptions. Example: 3 active subscriptions with
            // a limit of 2 means only the first two, in system list order, can be used.
            val connLimit = ctx.licenseInfo?.limitations?.connectionLimit?.coerceAtLeast(0)
            if (connLimit != null && connLimit < activeSubscriptions.size)
                activeSubscriptions.take(connLimit)
            else
                activeSubscriptions
        }

        if (subscriptions.isEmpty()) {
            call.respond(
                HttpStatusCode.BadRequest,
                ApiError("No active subscriptions available for sending SMS")
            )
            return
        }

        // Determine the subscription ID to use
        val subscriptionId = request.subscriptionId?.also { requestedId ->
            if (subscriptions.none { it.subscriptionId == requestedId }) {
                call.respond(
                    HttpStatusCode.BadRequest,
                    ApiError("Invalid or disabled subscription_id: $requestedId.")
                )
                // Because also is inline, this return exits the whole handler, not just the
                // lambda.
                return
            }
        } ?: if (subscriptions.size == 1) {
            // Reached only when no subscription_id was given. A single usable subscription is
            // picked automatically.
            subscriptions.first().subscriptionId
        } else {
            call.respond(
                HttpStatusCode.BadRequest,
                ApiError("Missing required parameter: subscription_id. Multiple subscriptions available.")
            )
            return
        }

        // Determine the SMS rate limit
        val smsRateLimit = ctx.licenseInfo?.limitations?.capacityPerMinute
        // Without capacityPerMinute, sending is not rate limited. The counter is incremented
        // before queueing, so a send that later fails still uses up quota.
        if (smsRateLimit != null) {
            // Check the SMS rate limit
            val allowed = ctx.smsRateLimiter.checkAndIncrement(smsRateLimit)
            if (!allowed) {
                call.respond(
                    HttpStatusCode.TooManyRequests,
                    ApiError("SMS sending limit exceeded: maximum $smsRateLimit SMS per minute.")
                )
                return
            }
        }

        // Enqueue the SMS through the outgoing queue and wait for the result,
        // so the calling HTTP client also receives successful/failed status.
        // In trial mode (no active license) only the first unrestrictedSmsLimit
        // successfully sent SMS go out unchanged; afterwards about one in six
        // messages is replaced by the trial notice, the rest are sent unmodified.
        val licenseActivated = ctx.licenseInfo?.isActivatedAndNotExpired() == true
        // Successful sends are summed across all statistics entries, not only this subscription's.
        val sentSuccessfully = ctx.outgoingSmsQueue.statistics.values
            .sumOf { it.sentSuccessfullyCount }
        val smsTextToSend = if (licenseActivated) {
            request.text
        } else {
            // A limit of 0 or less means no message is exempt. Example: with a limit of 10, the
            // 11th message onward may be replaced.
            val withinUnrestrictedLimit = ctx.unrestrictedSmsLimit > 0 &&
                    sentSuccessfully < ctx.unrestrictedSmsLimit
            if (withinUnrestrictedLimit) {
                request.text
            } else if (Random.nextInt(6) == 0) {
                "Acme Mobile Messaging Trial version, please visit https://trial-info.example"
            } else {
                request.text
            }
        }

        val queueResult = ctx.outgoingSmsQueue.putAndWait(
            subscriptionId,
            request.to,
            smsTextToSend,
            ctx.config.sendSmsMaxRetryCount,
            ctx.config.sendSmsRetryDelaySeconds,
        )

        // The HTTP status is 200 even when the queue reports a failure. Clients must check success
        // and status.
        call.respond(
            ApiSendSmsResponse(
                success = queueResult.status == McpOutgoingSmsQueue.QueueItemStatus.SUCCESS,
                id = queueResult.id,
                status = queueResult.status.name.lowercase(),
                subscriptionId = queueResult.subscriptionId,
                attempt = queueResult.attempt,
                totalParts = queueResult.totalParts,
                completedParts = queueResult.completedParts,
                successfulParts = queueResult.successfulParts,
                failedParts = queueResult.failedParts,
                error = queueResult.lastErrorMessage,
            )
        )
    } catch (e: SecurityException) {
        val details = e.message ?: "unknown error"
        call.respond(
            HttpStatusCode.Forbidden,
            ApiError("Missing required permission to send SMS: $details")
        )
    } catch (e: Exception) {
        val details = e.message ?: "unknown error"
        call.respond(
            HttpStatusCode.InternalServerError,
            ApiError("Failed to send SMS: $details")
        )
    }
}
