/*
 * Defines the HTTP routes of the SMS gateway and the handlers behind them. There are three groups:
 * a public auth-info route, the JSON API under /api, and browser GUI routes under /gui. Every
 * handler takes its shared state from one HttpRouteContext: the current config, controller,
 * license info, outgoing queue, statistics, event bus and config repository. Each handler answers
 * with a pojo, or with an ApiError and a matching status code. Handlers that change configuration
 * save it through configRepository, then replace ctx.config, then, where the change needs it,
 * restart the HTTP service. GUI handlers first pass a same-origin header check and otherwise
 * answer 404.
 */
package hu.drareto.smsclient.service.http.connection

import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import android.telephony.SubscriptionManager
import hu.drareto.smsclient.service.http.config.HttpServerConfig
import hu.drareto.smsclient.service.http.pojo.ApiAllowSmsWhileRoamingRequest
import hu.drareto.smsclient.service.http.pojo.ApiAuthInfo
import hu.drareto.smsclient.service.http.pojo.ApiConnectionList
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.service.http.pojo.ApiError
import hu.drareto.smsclient.service.http.pojo.ApiGenerateApiKeyResult
import hu.drareto.smsclient.service.http.pojo.ApiHttpConfig
import hu.drareto.smsclient.service.http.pojo.ApiInboxList
import hu.drareto.smsclient.service.http.pojo.ApiInboxMessage
import hu.drareto.smsclient.service.http.pojo.ApiIncomingSmsForwardingRequest
import hu.drareto.smsclient.service.http.pojo.ApiLicenseInfo
import hu.drareto.smsclient.service.http.pojo.ApiLogList
import hu.drareto.smsclient.service.http.pojo.ApiLogMessage
import hu.drareto.smsclient.service.http.pojo.ApiLogSourceList
import hu.drareto.smsclient.service.http.pojo.ApiReconnectRequest
import hu.drareto.smsclient.service.http.pojo.ApiSendSmsRequest
import hu.drareto.smsclient.service.http.pojo.ApiSendSmsResponse
import hu.drareto.smsclient.service.http.pojo.ApiServerInfo
import hu.drareto.smsclient.service.http.pojo.ApiServiceStatus
import hu.drareto.smsclient.service.http.pojo.ApiSimAccess
import hu.drareto.smsclient.service.http.pojo.ApiSimpleResult
import hu.drareto.smsclient.service.http.pojo.ApiSmsStats
import hu.drareto.smsclient.service.http.pojo.ApiSmsStatsList
import hu.drareto.smsclient.service.http.pojo.ApiSubscription
import hu.drareto.smsclient.service.http.pojo.ApiSubscriptionList
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.log.OzSystemLogger
import hu.drareto.smsclient.service.mcp.connection.tools.sendsms.queue.McpOutgoingSmsQueue
import hu.drareto.smsclient.utils.PasswordUtils
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receive
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.time.Instant
import kotlin.random.Random
import kotlin.reflect.typeOf
import kotlinx.coroutines.CancellationException

/**
 * Takes the RoutingContext as an argument rather than as a receiver and runs the MCP start only
 * after the GUI origin check in handleGuiRoute passes.
 */
suspend fun handleStartMcpRoute(context: RoutingContext, routeContext: HttpRouteContext) {
    context.handleGuiRoute(routeContext) {
        handleStartMcpService(routeContext)
    }
}

/**
 * Same shape as handleStartMcpRoute: the GUI origin check, then a request to the controller to
 * stop the MCP service.
 */
suspend fun handleStopMcpRoute(context: RoutingContext, routeContext: HttpRouteContext) {
    context.handleGuiRoute(routeContext) {
        handleStopMcpService(routeContext)
    }
}

/**
 * Runs the incoming-SMS forwarding toggle behind the GUI origin check.
 */
suspend fun handleSmsForwardingRoute(context: RoutingContext, routeContext: HttpRouteContext) {
    context.handleGuiRoute(routeContext) {
        handleSmsForwarding(routeContext)
    }
}

/**
 * Unlike the other wrappers here, this applies no GUI origin check and answers for any caller.
 */
suspend fun handleGetAuthInfoRoute(context: RoutingContext, routeContext: HttpRouteContext) {
    context.handleGetAuthInfo(routeContext)
}

private const val TRIAL_SMS_TEXT = "Acme Android SMS Gateway Trial version, please visit https://trial-info.example"

/**
 * Mounts only /api/auth/info, which reports whether basic auth is enabled.
 */
fun Route.configurePublicRoutes(ctx: HttpRouteContext) {
    route("/api") {
        get("/auth/info") { handleGetAuthInfo(ctx) }
    }
}

/**
 * Some paths call handlers of this file inline and others take route objects built from the same
 * ctx, so every /api handler sees one shared context and its current config.
 */
fun Route.configureApiRoutes(ctx: HttpRouteContext) {
    route("/api") {
        get("/info") { handleGetInfo(ctx) }
        get("/status") { handleGetStatus(ctx) }
        get("/subscriptions", GetSubscriptionsRoute(ctx))
        // The send route goes through a route object. handleSendSms below returns the status of
        // the queued message, not just its acceptance.
        post("/sms/send", SendSmsRoute(ctx))
        get("/inbox") { inboxRoute(ctx) }
        get("/connections") { connectionsRoute(ctx) }
        get("/http/sms-stats") { httpSmsStatsRoute(ctx) }
        get("/mcp/sms-stats") { mcpSmsStatsRoute(ctx) }
        get("/logs/sources") { logSourcesRoute(ctx) }
        get("/logs", GetLogsRoute(ctx))
        get("/license", GetLicenseRoute(ctx))
        get("/sim-access", GetSimAccessRoute(ctx))
        put("/sim-access", PutSimAccessRoute(ctx))
        post("/reconnect", ReconnectRoute(ctx))
    }
}

/**
 * Each /gui path whose handler is shown here passes through handleGuiRoute. The paths that take
 * other route objects get the same ctx.
 */
fun Route.configureGuiRoutes(ctx: HttpRouteContext) {
    route("/gui") {
        get("/config") { guiConfigRoute(ctx) }
        put("/config", putConfigGuiRoute(ctx))
        // A new API key is generated only behind the GUI origin check; handleGenerateApiKey also
        // restarts the HTTP service.
        post("/auth/generate-api-key") { handleGuiRoute(ctx) { handleGenerateApiKey(ctx) } }
        post("/http-service/restart", restartServiceGuiRoute(ctx))
        post("/sms-service/start", startSmsServiceGuiRoute(ctx))
        post("/sms-service/stop", stopSmsServiceGuiRoute(ctx))
        // Passes this RoutingContext to the top-level wrapper, which applies the GUI check itself.
        post("/mcp-service/start") { handleStartMcpRoute(this, ctx) }
        post("/mcp-service/stop") { handleStopMcpRoute(this, ctx) }
        post("/sms-forwarding") { handleSmsForwardingRoute(this, ctx) }
        post("/sms-roaming") { guiRoamingRoute(ctx) }
    }
}

/**
 * Answers 404 with "Not found" rather than 403, so a request failing the origin check sees the
 * route as if it were absent. The block runs only when the check passes.
 */
internal suspend fun RoutingContext.handleGuiRoute(ctx: HttpRouteContext, routeBlock: suspend RoutingContext.() -> Unit) {
    if (!isGuiRequest()) {
        call.respond(HttpStatusCode.NotFound, ApiError("Not found"))
        return
    }
    routeBlock()
}

// Accepts only same-origin browser requests: the Origin header, or else the Referer,
// has to point at the Host the request was sent to.
private fun RoutingContext.isGuiRequest(): Boolean {
    // Without a Host header there is nothing to compare against, so the request is rejected.
    val host = call.request.headers["Host"] ?: return false
    call.request.headers["Origin"]?.let { origin ->
        return origin == "http://$host" || origin == "https://$host"
    }
    val referer = call.request.headers["Referer"] ?: return false
    return referer.startsWith("http://$host/") || referer.startsWith("https://$host/")
}

/**
 * Exposes only the basicAuthEnabled flag of the current config.
 */
private suspend fun RoutingContext.handleGetAuthInfo(ctx: HttpRouteContext) {
    call.respond(ApiAuthInfo(ctx.config.basicAuthEnabled))
}

/**
 * Generates a fresh key and returns it in the response body so the GUI can show it.
 */
internal suspend fun RoutingContext.handleGenerateApiKey(ctx: HttpRouteContext) {
    val key = PasswordUtils.generateApiKey()
    val updated = ctx.config.copy(apiKey = key)
    // The new config is persisted before the in-memory copy is replaced, so a failing save leaves
    // ctx.config unchanged.
    ctx.configRepository.save(updated)
    ctx.config = updated
    // The restart is requested after ctx.config holds the new key, so the restarted service is
    // built from the updated config.
    ctx.controller.restartHttpService()
    call.respond(ApiGenerateApiKeyResult(key))
}

/**
 * Reports a fixed product name together with the versionName held by the context.
 */
internal suspend fun RoutingContext.handleGetInfo(ctx: HttpRouteContext) {
    call.respond(ApiServerInfo("Acme SMS Client", ctx.versionName))
}

/**
 * Reports the run state of the SMS and MCP services, the MCP endpoint and a base URL for reaching
 * this server.
 */
internal suspend fun RoutingContext.handleGetStatus(ctx: HttpRouteContext) {
    // The base URL echoes the Host header the client used, including any port. It falls back to
    // "localhost" when the header is missing.
    val host = call.request.headers["Host"] ?: "localhost"
    val baseUrl = "http://$host"
    // The third argument is always true here. The other values are read from the controller each
    // time the route is called.
    call.respond(ApiServiceStatus(
        ctx.controller.isSmsServiceRunning(),
        ctx.controller.isMcpServiceRunning(),
        true,
        ctx.controller.mcpEndpoint,
        baseUrl
    ))
}

/**
 * Wraps loadSubscriptions with HTTP error mapping.
 */
internal suspend fun RoutingContext.handleGetSubscriptions(ctx: HttpRouteContext) {
    try {
        // getSystemService can return null when the service is unavailable, which is answered with
        // 500 rather than thrown.
        val subscriptionManager = ctx.appContext.getSystemService(SubscriptionManager::class.java)
        if (subscriptionManager == null) {
            call.respond(HttpStatusCode.InternalServerError, ApiError("SubscriptionManager is not available"))
            return
        }

        call.respond(loadSubscriptions(subscriptionManager, ctx.disabledSubscriptionIds, ctx.licenseInfo))
    } catch (e: SecurityException) {
        // A SecurityException from the subscription query means the app lacks the phone
        // permission, so it maps to 403. It is caught before the general Exception.
        call.respond(
            HttpStatusCode.Forbidden,
            ApiError("Missing required permission to read subscriptions: ${e.message ?: "unknown error"}")
        )
    } catch (e: Exception) {
        // Any other failure becomes a 500 that carries the exception message, or "unknown error"
        // when there is none.
        call.respond(HttpStatusCode.InternalServerError, ApiError("Failed to get subscriptions: ${e.message ?: "unknown error"}"))
    }
}

/**
 * The subscriptions that may be used; also the get_sms_subscriptions MCP tool's answer.
 */
internal fun loadSubscriptions(
    subscriptionManager: SubscriptionManager,
    disabledSubscriptionIds: Set<Int>,
    licenseInfo: LicenseInfo?,
): ApiSubscriptionList {
    // A null list from the platform is treated as no active subscriptions.
    val rawSubs = subscriptionManager.activeSubscriptionInfoList ?: emptyList()
    // Disabled subscriptions are removed before the license limit applies, so the limit counts
    // only usable subscriptions.
    val activeSubs = rawSubs.filter { it.subscriptionId !in disabledSubscriptionIds }
    // A null limit means no cap. A negative limit is raised to 0, which yields an empty list.
    val limit = licenseInfo?.limitations?.connectionLimit?.coerceAtLeast(0)
    // The cap keeps the first entries in the order the platform returned. For example,
    // subscriptions 1, 2 and 3 with 2 disabled and a limit of 1 leave only subscription 1.
    val limited = if (limit != null && limit < activeSubs.size) {
        activeSubs.take(limit)
    } else {
        activeSubs
    }
    // Null carrier name, display name or number become empty strings, so every field of
    // ApiSubscription is non-null.
    val subscriptions = limited.map { info ->
        ApiSubscription(
            info.subscriptionId,
            info.simSlotIndex,
            info.carrierName?.toString() ?: "",
            info.displayName?.toString() ?: "",
            info.number ?: ""
        )
    }
    // The count is the size of the limited list, not of all active subscriptions.
    return ApiSubscriptionList(subscriptions.size, subscriptions)
}

// Handles an SMS send request: checks it against the subscriptions and license limits,
// queues the message and responds with the outcome.
internal suspend fun RoutingContext.handleSendSms(ctx: HttpRouteContext) {
    // Read and parse JSON body, with a specific error message on failure
    val request = try {
        // receive throws on a missing or malformed JSON body. The exception message is passed back
        // in the 400 response.
        call.receive<ApiSendSmsRequest>()
    } catch (e: Exception) {
        // Every early return below sends exactly one response before leaving the handler.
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

    // Only whitespace also counts as missing, because isBlank is used rather than isEmpty.
    if (request.text.isBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiError("Missing required parameter: text")
        )
        return
    }

    // Permission errors inside this block become 403 and other failures 500. Cancellation is
    // rethrown.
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
        // Repeats the filtering and capping of loadSubscriptions inline, so the ids that can be
        // sent from match the ones /subscriptions reports.
        val activeSubscriptions = subscriptionManager.activeSubscriptionInfoList
            ?.filter { !ctx.disabledSubscriptionIds.contains(it.subscriptionId) }
            ?: emptyList()

        // Example: three usable subscriptions with a connectionLimit of 2 keep the first two. A
        // limit of 0 empties the list, and the next check then rejects the request.
        val subscriptions = run {
            val connLimit = ctx.licenseInfo?.limitations?.connectionLimit?.coerceAtLeast(0)
            if (connLimit != null && connLimit < activeSubscriptions.size)
                activeSubscriptions.take(connLimit)
            else
                activeSubscriptions
        }

        // Also reached when every subscription is disabled or the license limit is 0.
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
                // The return inside the also lambda leaves handleSendSms itself, because also is
                // inline. A requested id that is disabled or beyond the license cap is rejected
                // here.
                call.respond(
                    HttpStatusCode.BadRequest,
                    ApiError("Invalid or disabled subscription_id: $requestedId.")
                )
                return
            }
        } ?: if (subscriptions.size == 1) {
            // With no subscription_id and exactly one usable subscription, that subscription is
            // used.
            subscriptions.first().subscriptionId
        } else {
            // With no subscription_id and several usable subscriptions, no default is picked and
            // the client must choose.
            call.respond(
                HttpStatusCode.BadRequest,
                ApiError("Missing required parameter: subscription_id. Multiple subscriptions available.")
            )
            return
        }

        // Determine the SMS rate limit
        val smsRateLimit = ctx.licenseInfo?.limitations?.capacityPerMinute
        // Rate limiting applies only when the license sets capacityPerMinute. Without a license,
        // or without that limit, there is no per-minute check.
        if (smsRateLimit != null) {
            // Check the SMS rate limit
            val allowed = ctx.smsRateLimiter.checkAndIncrement(smsRateLimit)
            // A refused request is answered with 429 and is not queued.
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
        // Successful sends are summed over every entry of the queue statistics, not per
        // subscription, to decide whether the unrestricted allowance is used up.
        val sentSuccessfully = ctx.outgoingSmsQueue.statistics.values
            .sumOf { it.sentSuccessfullyCount }
        // An activated, unexpired license always sends the caller's text unchanged.
        val smsTextToSend = if (licenseActivated) {
            request.text
        } else {
            // An unrestrictedSmsLimit of 0 or less gives no free allowance. For example, with a
            // limit of 10, sends 0 to 9 go out unchanged, and from the 10th success on each
            // message has a 1 in 6 chance from Random.nextInt(6) of being replaced.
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

        // Suspends until the queue reports a final result for this message, with retries and retry
        // delay taken from the current config.
        val queueResult = ctx.outgoingSmsQueue.putAndWait(
            subscriptionId,
            request.to,
            smsTextToSend,
            ctx.config.sendSmsMaxRetryCount,
            ctx.config.sendSmsRetryDelaySeconds,
        )
        // The webhook gets the text actually sent, which may be the replacement, and the status as
        // the lowercase enum name.
        ctx.webhookDispatcher.dispatchOutgoingStatus(
            messageId = queueResult.id,
            status = queueResult.status.name.lowercase(),
            to = request.to,
            text = smsTextToSend,
            subscriptionId = queueResult.subscriptionId,
            attempt = queueResult.attempt,
            totalParts = queueResult.totalParts,
            successfulParts = queueResult.successfulParts,
            failedParts = queueResult.failedParts,
            error = queueResult.lastErrorMessage,
        )
        // Publishes a snapshot of ctx.httpSmsStats after the send so that listeners see the
        // updated counters.
        ctx.eventBus.publish(HttpEvent.HttpSmsStats(ctx.httpSmsStats))

        // success is true only for the SUCCESS status. Failed sends still return HTTP 200 with the
        // status, part counts and last error in the body.
        call.respond(
            ApiSendSmsResponse(
                success = queueResult.status == McpOutgoingSmsQueue.QueueItemStatus.SUCCESS,
                messageId = queueResult.id,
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
        // A SecurityException raised while sending is answered with 403 rather than the generic
        // 500.
        val details = e.message ?: "unknown error"
        call.respond(
            HttpStatusCode.Forbidden,
            ApiError("Missing required permission to send SMS: $details")
        )
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown before the general catch, so a cancelled request is
        // not turned into a 500 response.
        throw e
    } catch (e: Exception) {
        // Covers any other failure from the subscription lookup, queueing or webhook dispatch.
        val details = e.message ?: "unknown error"
        call.respond(
            HttpStatusCode.InternalServerError,
            ApiError("Failed to send SMS: $details")
        )
    }
}

// Inbox listing route: reads SMS inbox messages with optional filters and responds with the list.
internal suspend fun RoutingContext.handleGetInbox(ctx: HttpRouteContext) {
    try {
        // A non-numeric subscription_id becomes null and is treated as absent, which lists all
        // allowed subscriptions. A non-numeric limit also becomes null and means no limit.
        val subscriptionIdParam = call.request.queryParameters["subscription_id"]?.toIntOrNull()
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()
        // toBooleanStrictOrNull accepts only "true" or "false", so any other value, or none, falls
        // back to false for both flags.
        val filterUnread =
            call.request.queryParameters["filter_unread"]?.toBooleanStrictOrNull() ?: false
        val markAsRead =
            call.request.queryParameters["mark_as_read"]?.toBooleanStrictOrNull() ?: false

        // An explicit request for a disabled subscription is refused with 403, because loadInbox
        // skips the disabled exclusion when an id is given.
        if (subscriptionIdParam != null && subscriptionIdParam in ctx.disabledSubscriptionIds) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiError("Access denied"))
            return
        }

        // A limit of 0 or less is rejected; null means no limit.
        if (limit != null && limit <= 0) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid limit: must be greater than 0"))
            return
        }

        // With mark_as_read set, this GET also changes the read flag of the returned messages.
        call.respond(loadInbox(ctx.appContext, ctx.disabledSubscriptionIds, subscriptionIdParam, limit, filterUnread, markAsRead))
    } catch (e: SecurityException) {
        // Reading the SMS provider without permission maps to 403.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ApiError("Missing required permission to read SMS messages: ${e.message ?: "unknown error"}"))
    } catch (e: Exception) {
        // The status is set first and respond then sends the body with that status.
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond(ApiError("Failed to list inbox SMS messages: ${e.message ?: "unknown error"}"))
    }
}

/**
 * The inbox rows of the allowed subscriptions, newest first; also the list_inbox MCP tool's answer.
 */
internal fun loadInbox(
    context: Context,
    disabledSubscriptionIds: Set<Int>,
    subscriptionId: Int?,
    limit: Int?,
    filterUnread: Boolean,
    markAsRead: Boolean,
): ApiInboxList {
    // The WHERE clause and its arguments are built in step, one "?" per argument, so values never
    // enter the SQL text.
    val selectionParts = mutableListOf<String>()
    val selectionArgs = mutableListOf<String>()

    // An explicit subscription id replaces the disabled-id exclusion. The caller has already
    // refused disabled ids.
    if (subscriptionId != null) {
        selectionParts.add("sub_id = ?")
        selectionArgs.add(subscriptionId.toString())
    } else if (disabledSubscriptionIds.isNotEmpty()) {
        // Example: disabled ids {2, 5} give "sub_id NOT IN (?,?)" with arguments "2" and "5".
        selectionParts.add(
            "sub_id NOT IN (${disabledSubscriptionIds.joinToString(",") { "?" }})",
        )
        selectionArgs.addAll(disabledSubscriptionIds.map(Int::toString))
    }

    // Unread means read = 0, so this filter adds one more clause joined with AND.
    if (filterUnread) {
        selectionParts.add("read = ?")
        selectionArgs.add("0")
    }

    // With no filters the selection is null and the argument array is empty, so the query returns
    // the whole inbox.
    val selection = if (selectionParts.isEmpty()) null else selectionParts.joinToString(" AND ")
    // Only these six columns are read. Each is resolved with getColumnIndexOrThrow below, so a
    // missing column throws and the handler answers 500.
    val projection = arrayOf("_id", Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.READ, Telephony.Sms.SUBSCRIPTION_ID)
    val messages = mutableListOf<ApiInboxMessage>()

    // Rows come sorted by date, newest first. A null cursor leaves the message list empty, and use
    // closes the cursor on every path.
    context.contentResolver.query(
        Telephony.Sms.Inbox.CONTENT_URI,
        projection,
        selection,
        selectionArgs.toTypedArray(),
        "${Telephony.Sms.DATE} DESC",
    )?.use { cursor ->
        val idIndex = cursor.getColumnIndexOrThrow("_id")
        // The column indexes are looked up once, before the loop, rather than for every row.
        val addressIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
        val bodyIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)
        val dateIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)
        val readIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.READ)
        val subIdIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.SUBSCRIPTION_ID)

        // The limit is applied while reading rows rather than in the query, so reading stops after
        // the first limit rows.
        while (cursor.moveToNext()) {
            // Example: a limit of 3 stops after three rows even when more match.
            if (limit != null && messages.size >= limit) {
                break
            }
            // A null address or body becomes an empty string. The date, in epoch milliseconds,
            // becomes an ISO-8601 UTC instant string.
            messages.add(
                ApiInboxMessage(
                    id = cursor.getLong(idIndex),
                    address = cursor.getString(addressIndex).orEmpty(),
                    body = cursor.getString(bodyIndex).orEmpty(),
                    date = Instant.ofEpochMilli(cursor.getLong(dateIndex)).toString(),
                    read = cursor.getInt(readIndex) != 0,
                    subscriptionId = cursor.getInt(subIdIndex),
                ),
            )
        }
    }

    // Only the messages returned in this response are marked read, not every row that matched.
    // Nothing is updated when the list is empty.
    val markedAsReadCount = if (markAsRead && messages.isNotEmpty()) {
        markInboxMessagesAsRead(context, messages.map { it.id })
    } else {
        0
    }

    // Echoes the requested filters and the subscription id, which stays null when none was given,
    // next to the results.
    return ApiInboxList(
        count = messages.size,
        filterUnread = filterUnread,
        markAsRead = markAsRead,
        markedAsReadCount = markedAsReadCount,
        subscriptionId = subscriptionId,
        limit = limit,
        messages = messages,
    )
}

/** Marks the given inbox messages as read and returns the number of updated rows. */
private fun markInboxMessagesAsRead(context: Context, ids: List<Long>): Int {
    // The empty check avoids building "_id IN ()", which is not a valid clause.
    if (ids.isEmpty()) return 0
    // One placeholder per id; the ids are passed as selection arguments.
    val selection = "_id IN (" + ids.joinToString(",") { "?" } + ")"
    // Example: ids 7 and 9 give "_id IN (?,?)" with arguments "7" and "9".
    val selectionArgs = ids.map { it.toString() }.toTypedArray()
    val values = ContentValues()
    values.put("read", 1)
    // Returns the number of rows the content provider reports as updated, which can be lower than
    // the number of ids.
    return context.contentResolver.update(Telephony.Sms.Inbox.CONTENT_URI, values, selection, selectionArgs)
}

internal suspend fun RoutingContext.handleGetConnections(ctx: HttpRouteContext) {
    // The connection details come straight from the controller. The count is the size of that
    // list.
    val connections = ctx.controller.connectionDetails
    call.respond(ApiConnectionList(count = connections.size, connections = connections))
}

/** Returns the SMS send statistics collected for HTTP requests. */
internal suspend fun RoutingContext.handleGetHttpSmsStats(ctx: HttpRouteContext) {
    // Each map entry becomes one ApiSmsStats with its key as the id and the success and failure
    // counts.
    val stats = ctx.httpSmsStats
    call.respond(ApiSmsStatsList(
        count = stats.size,
        stats = stats.map { (id, s) -> ApiSmsStats(id, s.sentSuccessfullyCount, s.sentFailedCount) },
    ))
}

/** Returns the SMS send statistics collected for MCP requests. */
internal suspend fun RoutingContext.handleGetMcpSmsStats(ctx: HttpRouteContext) {
    // Same shape as the HTTP statistics, but the map comes from the controller's MCP counters.
    val stats = ctx.controller.mcpSmsStats
    call.respond(ApiSmsStatsList(
        count = stats.size,
        stats = stats.map { (id, s) -> ApiSmsStats(id, s.sentSuccessfullyCount, s.sentFailedCount) },
    ))
}

/** Returns the names of all known log sources, including the HTTP server's own. */
internal suspend fun RoutingContext.handleGetLogSources(ctx: HttpRouteContext) {
    // Keeps first-seen order: controller sources first, then the HTTP server's own source name,
    // then the log consumer's names, with each name only once.
    val sources = ctx.controller.logSourceNames.toMutableList()
    // The HTTP server source is always listed even if the controller does not report it.
    if (!sources.contains("C[HTTP-server]")) sources.add("C[HTTP-server]")
    // Duplicates are skipped by a list scan, so the order of the earlier entries is kept.
    ctx.logConsumer.sourceNames.forEach { if (!sources.contains(it)) sources.add(it) }
    call.respond(ApiLogSourceList(count = sources.size, sources = sources))
}

/** Returns the cached log entries for the given source. Query parameter: source */
internal suspend fun RoutingContext.handleGetLogs(ctx: HttpRouteContext) {
    // A missing or blank source parameter gets a 400 before any lookup.
    val sourceName = call.request.queryParameters["source"]
    if (sourceName.isNullOrBlank()) {
        call.respond(HttpStatusCode.BadRequest, ApiError("Missing required parameter: source"))
        return
    }
    // The name is not checked against the known sources here; any name goes to getOrCreate.
    val source = OzLogSource.getOrCreate(sourceName)
    // Only entries held in the file consumer's cache for that source are returned, each with a
    // lowercase level name.
    val messages = OzSystemLogger.getFileConsumerCache(source)
    val logList = messages.map { msg ->
        ApiLogMessage(
            level = msg.level.name.lowercase(),
            source = msg.source.name,
            timestamp = msg.dateTime.toString(),
            message = msg.message,
        )
    }
    call.respond(ApiLogList(count = logList.size, messages = logList))
}

/** Returns license information including activation state and limits. */
internal suspend fun RoutingContext.handleGetLicense(ctx: HttpRouteContext) {
    // The response shape is the same with or without license info. unrestrictedSmsLimit always
    // comes from the context.
    val info = ctx.licenseInfo
    // Without license info the state is "unknown", the license is reported as not activated, and
    // all license limits are null.
    if (info == null) {
        call.respond(ApiLicenseInfo(
            state = "unknown",
            validUntil = null,
            serialNumber = null,
            isActivatedAndNotExpired = false,
            connectionLimit = null,
            capacityPerMinute = null,
            unrestrictedSmsLimit = ctx.unrestrictedSmsLimit,
        ))
        return
    }
    // state is the enum name of the license state, and validUntil is passed as its string form or
    // null.
    call.respond(ApiLicenseInfo(
        state = info.state.name,
        validUntil = info.validUntil?.toString(),
        serialNumber = info.serialNumber,
        isActivatedAndNotExpired = info.isActivatedAndNotExpired(),
        connectionLimit = info.limitations?.connectionLimit,
        capacityPerMinute = info.limitations?.capacityPerMinute,
        unrestrictedSmsLimit = ctx.unrestrictedSmsLimit,
    ))
}

/** Returns the current HTTP server configuration. */
internal suspend fun RoutingContext.handleGetConfig(ctx: HttpRouteContext) {
    // The response holds every config field, including the stored basicAuthPassword and apiKey.
    call.respond(ctx.config.toApiHttpConfig())
}

/**
 * Replaces the HTTP server configuration with the one in the request body.
 * Blank credentials and a blank API key keep their current values; the HTTP
 * service is restarted afterwards.
 */
internal suspend fun RoutingContext.handlePutConfig(ctx: HttpRouteContext) {
    // receiveNullable can yield null for an empty body. The throw sends that case through the same
    // 400 path as a malformed body.
    val request = try {
        call.receiveNullable<ApiHttpConfig>() ?: throw CannotTransformContentToTypeException(typeOf<ApiHttpConfig>())
    } catch (e: Exception) {
        call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request body: ${e.message ?: "unknown error"}"))
        return
    }
    // Every field is taken from the request, so an omitted field takes whatever value
    // ApiHttpConfig gives it rather than the current one. Only the three fields below fall back to
    // the current values.
    var newConfig = request.toHttpServerConfig()
    // A blank username keeps the current one, so the GUI can save other settings without resending
    // credentials.
    if (newConfig.basicAuthUsername.isBlank()) {
        newConfig = newConfig.copy(basicAuthUsername = ctx.config.basicAuthUsername)
    }
    if (newConfig.basicAuthPassword.isBlank()) {
        newConfig = newConfig.copy(basicAuthPassword = ctx.config.basicAuthPassword)
    }
    if (newConfig.apiKey.isBlank()) {
        newConfig = newConfig.copy(apiKey = ctx.config.apiKey)
    }
    // The config is persisted first, then the in-memory copy is replaced, and only then is the
    // restart requested.
    ctx.configRepository.save(newConfig)
    ctx.config = newConfig
    // The response is sent after the restart request, with a message that the server is
    // restarting.
    ctx.controller.restartHttpService()
    call.respond(ApiSimpleResult(success = true, message = "Config updated. Restarting HTTP server."))
}

/**
 * Copies the fields one by one. A field added to either type must also be added here and in
 * toApiHttpConfig, or it is silently lost on save or on read.
 */
private fun ApiHttpConfig.toHttpServerConfig(): HttpServerConfig {
    return HttpServerConfig(
        port = port,
        webGuiEnabled = webGuiEnabled,
        corsEnabled = corsEnabled,
        corsAllowedOrigins = corsAllowedOrigins,
        basicAuthEnabled = basicAuthEnabled,
        basicAuthUsername = basicAuthUsername,
        basicAuthPassword = basicAuthPassword,
        apiKey = apiKey,
        disabledSubscriptionIds = disabledSubscriptionIds,
        sendSmsMaxRetryCount = sendSmsMaxRetryCount,
        sendSmsRetryDelaySeconds = sendSmsRetryDelaySeconds,
    )
}

/**
 * The inverse of toHttpServerConfig, with the same fields.
 */
private fun HttpServerConfig.toApiHttpConfig(): ApiHttpConfig {
    return ApiHttpConfig(
        port = port,
        webGuiEnabled = webGuiEnabled,
        corsEnabled = corsEnabled,
        corsAllowedOrigins = corsAllowedOrigins,
        basicAuthEnabled = basicAuthEnabled,
        basicAuthUsername = basicAuthUsername,
        basicAuthPassword = basicAuthPassword,
        apiKey = apiKey,
        disabledSubscriptionIds = disabledSubscriptionIds,
        sendSmsMaxRetryCount = sendSmsMaxRetryCount,
        sendSmsRetryDelaySeconds = sendSmsRetryDelaySeconds,
    )
}

internal suspend fun RoutingContext.handleGetSimAccess(ctx: HttpRouteContext) {
    // Reads the disabled ids from ctx.config, the persisted configuration.
    call.respond(ApiSimAccess(disabledSubscriptionIds = ctx.config.disabledSubscriptionIds))
}

internal suspend fun RoutingContext.handlePutSimAccess(ctx: HttpRouteContext) {
    // An empty or malformed body is answered with 400, and the config is left unchanged.
    val request = try {
        call.receiveNullable<ApiSimAccess>() ?: throw CannotTransformContentToTypeException(typeOf<ApiSimAccess>())
    } catch (e: Exception) {
        call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request body: ${e.message ?: "unknown error"}"))
        return
    }
    // The whole disabled set is replaced, not merged, so ids left out of the request become
    // enabled again.
    val newConfig = ctx.config.copy(disabledSubscriptionIds = request.disabledSubscriptionIds)
    // Unlike the config update, this does not restart the HTTP service; it is saved, then
    // ctx.config is replaced.
    ctx.configRepository.save(newConfig)
    ctx.config = newConfig
    call.respond(ApiSimpleResult(success = true))
}

//region Handlers

internal suspend fun RoutingContext.handleStartSmsService(ctx: HttpRouteContext) {
    // The response only confirms that the start was requested, not that the service is running.
    ctx.controller.startSmsService()
    call.respond(ApiSimpleResult(success = true, message = "SMS service start requested."))
}

/**
 * Replies success as soon as the controller call returns; the message says only that the stop was
 * requested.
 */
internal suspend fun RoutingContext.handleStopSmsService(ctx: HttpRouteContext) {
    ctx.controller.stopSmsService()
    call.respond(ApiSimpleResult(success = true, message = "SMS service stop requested."))
}

/**
 * Only reachable through handleStartMcpRoute, which applies the GUI origin check.
 */
private suspend fun RoutingContext.handleStartMcpService(ctx: HttpRouteContext) {
    ctx.controller.startMcpService()
    call.respond(ApiSimpleResult(success = true, message = "MCP service start requested."))
}

/**
 * Only reachable through handleStopMcpRoute; replies once the stop has been requested.
 */
private suspend fun RoutingContext.handleStopMcpService(ctx: HttpRouteContext) {
    ctx.controller.stopMcpService()
    call.respond(ApiSimpleResult(success = true, message = "MCP service stop requested."))
}

/**
 * Also used after config changes. The reply confirms only that the restart was requested.
 */
internal suspend fun RoutingContext.handleRestartHttpService(ctx: HttpRouteContext) {
    ctx.controller.restartHttpService()
    call.respond(ApiSimpleResult(success = true, message = "HTTP service restart requested."))
}

/**
 * Forwarding is toggled per SIM slot index, not per subscription id.
 */
private suspend fun RoutingContext.handleSmsForwarding(ctx: HttpRouteContext) {
    val request = try {
        call.receiveNullable<ApiIncomingSmsForwardingRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<ApiIncomingSmsForwardingRequest>())
    } catch (e: Exception) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Invalid request body: ${e.message ?: "unknown error"}"))
        return
    }

    // The requested enabled flag is passed through as given, and the reply is always success once
    // the controller returns.
    ctx.controller.toggleIncomingSmsForwarding(request.simSlotIndex, request.enabled)
    call.respond(ApiSimpleResult(success = true))
}

/**
 * Same body handling as handleSmsForwarding; roaming permission is toggled per SIM slot index.
 */
internal suspend fun RoutingContext.handleSmsRoaming(ctx: HttpRouteContext) {
    val request = try {
        call.receiveNullable<ApiAllowSmsWhileRoamingRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<ApiAllowSmsWhileRoamingRequest>())
    } catch (e: Exception) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Invalid request body: ${e.message ?: "unknown error"}"))
        return
    }

    // The reply always reports success after the controller call returns.
    ctx.controller.toggleAllowSmsWhileRoaming(request.simSlotIndex, request.enabled)
    call.respond(ApiSimpleResult(success = true))
}

//endregion

// Reads a reconnect request, reconnects the SIM slot and replies with the result,
// or replies with a bad request error when the body cannot be read.
internal suspend fun RoutingContext.handleReconnect(ctx: HttpRouteContext) {
    // An empty body is turned into an exception so it gets the same 400 response as a malformed
    // one.
    val request = try {
        call.receiveNullable<ApiReconnectRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<ApiReconnectRequest>())
    } catch (ex: Exception) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiError("Invalid request body: ${ex.message ?: "unknown error"}")
        )
        return
    }

    // ApiSimpleResult(true) is sent once reconnectConnection returns for the requested slot.
    ctx.controller.reconnectConnection(request.simSlotIndex)
    call.respond(ApiSimpleResult(true))
}
