/*
 * Serves the REST endpoints under /api/webhooks for creating, listing, reading, updating, deleting
 * and test-firing webhook subscriptions, and for reading their delivery logs. Each handler reads
 * its path parameter, query string or JSON body, checks it in order, and on the first failed check
 * sets a 400 or 404 status, sends an ApiError and returns early. Successful create, update and
 * delete calls write through ctx.webhookRepository and then publish the whole refreshed list on
 * ctx.eventBus, so subscribers always get the full current state rather than a diff. Log queries
 * go to ctx.webhookEventLogRepository.getFiltered with optional filters parsed leniently from the
 * query string.
 */
package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.pojo.ApiError
import hu.drareto.smsclient.service.http.pojo.ApiSimpleResult
import hu.drareto.smsclient.service.http.pojo.ApiWebhookCreateRequest
import hu.drareto.smsclient.service.http.pojo.ApiWebhookEventLogList
import hu.drareto.smsclient.service.http.pojo.ApiWebhookList
import hu.drareto.smsclient.service.http.pojo.ApiWebhookUpdateRequest
import hu.drareto.smsclient.service.http.webhook.Webhook
import hu.drareto.smsclient.service.http.webhook.WebhookEventType
import hu.drareto.smsclient.service.http.webhook.toApiWebhook
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.net.URL
import java.time.Instant
import java.util.UUID

/**
 * Ktor ranks a constant path segment above a parameter, so GET /api/webhooks/logs reaches
 * handleGetAllWebhookLogs and is not taken as a webhook whose id is "logs".
 */
fun Route.configureWebhookRoutes(ctx: HttpRouteContext) {
    route("/api/webhooks") {
        get { handleListWebhooks(ctx) }
        post { handleCreateWebhook(ctx) }
        get("/{id}") { handleGetWebhook(ctx) }
        put("/{id}") { handleUpdateWebhook(ctx) }
        delete("/{id}") { handleDeleteWebhook(ctx) }
        post("/{id}/test") { handleTestWebhook(ctx) }
        get("/{id}/logs") { handleGetWebhookLogs(ctx) }
        get("/logs") { handleGetAllWebhookLogs(ctx) }
    }
}

/** GET /api/webhooks */
internal suspend fun RoutingContext.handleListWebhooks(ctx: HttpRouteContext) {
    // The count sent back is just the size of this list, so it always equals the number of
    // webhooks returned.
    val webhooks = ctx.webhookRepository.getAll().map { it.toApiWebhook() }
    call.respond(ApiWebhookList(webhooks.size, webhooks))
}

/** POST /api/webhooks */
internal suspend fun RoutingContext.handleCreateWebhook(ctx: HttpRouteContext) {
    // Any deserialization failure, such as malformed JSON or a missing non-null field, is turned
    // into a 400 that carries the exception message.
    val request = try {
        call.receive<ApiWebhookCreateRequest>()
    } catch (e: Exception) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Invalid request body: ${e.message ?: "unknown error"}"))
        return
    }

    // Validate required fields
    if (request.url.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Missing required parameter: url"))
        return
    }

    // Validate URL format
    try {
        URL(request.url)
    } catch (_: Exception) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Invalid URL format"))
        return
    }

    // Validate events
    if (request.events.isEmpty()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("At least one event type is required"))
        return
    }

    // Accepted names are the enum names in lowercase, and the match is case-sensitive, so a
    // request must spell each event type exactly in lowercase.
    val validEventTypes = WebhookEventType.entries.map { it.name.lowercase() }.toSet()
    val invalidEvents = request.events.filter { it !in validEventTypes }
    if (invalidEvents.isNotEmpty()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Invalid event types: ${invalidEvents.joinToString()}. " +
            "Valid types: ${validEventTypes.joinToString()}"))
        return
    }

    val now = Instant.now().toString()
    // Every name has already passed the lowercase check, so mapNotNull drops nothing here; toSet
    // collapses duplicates, so ["x", "x"] is stored as a single event type.
    val webhook = Webhook(
        id = UUID.randomUUID().toString(),
        url = request.url.trim(),
        events = request.events.mapNotNull { eventName ->
            runCatching { WebhookEventType.valueOf(eventName.uppercase()) }.getOrNull()
        }.toSet(),
        enabled = request.enabled,
        secret = request.secret,
        filterSenderIds = request.filterSenderIds,
        filterSubscriptionIds = request.filterSubscriptionIds,
        createdAt = now,
        updatedAt = now
    )
    ctx.webhookRepository.add(webhook)

    // The list is published only after add, so it includes the new webhook.
    ctx.eventBus.publishWebhookList(ctx.webhookRepository.getAll().map { it.toApiWebhook() })

    // A new webhook gets 201 Created instead of the default 200.
    call.response.status(HttpStatusCode.Created)
    call.respond(webhook.toApiWebhook())
}

/** GET /api/webhooks/{id} */
internal suspend fun RoutingContext.handleGetWebhook(ctx: HttpRouteContext) {
    // A request without an id gets 400, and an id that is present but unknown gets 404.
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Missing webhook ID"))
        return
    }

    val webhook = ctx.webhookRepository.getById(id)
    if (webhook == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiError("Webhook not found"))
        return
    }

    call.respond(webhook.toApiWebhook())
}

/** PUT /api/webhooks/{id} */
internal suspend fun RoutingContext.handleUpdateWebhook(ctx: HttpRouteContext) {
    // Works as a partial update: every request field left null keeps the stored value. For
    // example, a body of {"enabled": false} changes only enabled and updatedAt.
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Missing webhook ID"))
        return
    }

    val request = try {
        call.receive<ApiWebhookUpdateRequest>()
    } catch (e: Exception) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Invalid request body: ${e.message ?: "unknown error"}"))
        return
    }

    // Validate URL format if provided
    request.url?.let {
        // The URL is checked only when the body supplies one; an omitted url skips this check.
        try {
            URL(it)
        } catch (_: Exception) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid URL format"))
            return
        }
    }

    // Validate events if provided
    request.events?.let { events ->
        val validEventTypes = WebhookEventType.entries.map { it.name.lowercase() }.toSet()
        val invalidEvents = events.filter { it !in validEventTypes }
        if (invalidEvents.isNotEmpty()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid event types: ${invalidEvents.joinToString()}. " +
                "Valid types: ${validEventTypes.joinToString()}"))
            return
        }
    }

    // update applies the lambda to the stored webhook and returns null when no webhook has this
    // id. updatedAt is refreshed on every successful call, even when no field changes. Unlike
    // create, an empty events list passes validation here and replaces the stored set with an
    // empty one.
    val webhook = ctx.webhookRepository.update(id) { existing ->
        existing.copy(
            url = request.url?.trim() ?: existing.url,
            events = request.events?.mapNotNull { eventName ->
                runCatching { WebhookEventType.valueOf(eventName.uppercase()) }.getOrNull()
            }?.toSet() ?: existing.events,
            enabled = request.enabled ?: existing.enabled,
            secret = request.secret ?: existing.secret,
            filterSenderIds = request.filterSenderIds ?: existing.filterSenderIds,
            filterSubscriptionIds = request.filterSubscriptionIds ?: existing.filterSubscriptionIds,
            updatedAt = Instant.now().toString()
        )
    }

    // The body is validated before the lookup, so an invalid body sent to an unknown id gets 400,
    // not 404.
    if (webhook == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiError("Webhook not found"))
        return
    }

    ctx.eventBus.publishWebhookList(ctx.webhookRepository.getAll().map { it.toApiWebhook() })

    call.respond(webhook.toApiWebhook())
}

/** DELETE /api/webhooks/{id} */
internal suspend fun RoutingContext.handleDeleteWebhook(ctx: HttpRouteContext) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Missing webhook ID"))
        return
    }

    // delete reports through its Boolean whether a webhook with this id existed.
    val deleted = ctx.webhookRepository.delete(id)
    if (!deleted) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiError("Webhook not found"))
        return
    }

    // Also clear event logs for this webhook
    ctx.webhookEventLogRepository.clearByWebhookId(id)

    // The list is published after both the webhook and its logs are removed.
    ctx.eventBus.publishWebhookList(ctx.webhookRepository.getAll().map { it.toApiWebhook() })

    call.respond(ApiSimpleResult(true, "Webhook deleted"))
}

/** POST /api/webhooks/{id}/test - Send a test event to the webhook */
internal suspend fun RoutingContext.handleTestWebhook(ctx: HttpRouteContext) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Missing webhook ID"))
        return
    }

    // The lookup must succeed before dispatching, because the dispatcher is given this Webhook as
    // its only target. It is sent a synthetic outgoing-status event whose messageId includes the
    // current epoch milliseconds, so repeated tests get different ids.
    val webhook = ctx.webhookRepository.getById(id)
    if (webhook == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiError("Webhook not found"))
        return
    }

    // Dispatch a test event to this webhook only
    ctx.webhookDispatcher.dispatchOutgoingStatus(
        messageId = "test-${System.currentTimeMillis()}",
        status = "test",
        to = "+1234567890",
        text = null,
        attempt = 1,
        totalParts = 1,
        successfulParts = 1,
        failedParts = 0,
        error = null,
        target = webhook
    )

    // The reply says only that dispatch was started and carries no delivery outcome from the
    // dispatcher call.
    call.respond(ApiSimpleResult(true, "Test webhook dispatch initiated"))
}

/** GET /api/webhooks/{id}/logs - Get event logs for a specific webhook */
internal suspend fun RoutingContext.handleGetWebhookLogs(ctx: HttpRouteContext) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ApiError("Missing webhook ID"))
        return
    }

    val webhook = ctx.webhookRepository.getById(id)
    if (webhook == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiError("Webhook not found"))
        return
    }

    val eventTypeStr = call.request.queryParameters["event_type"]
    // Matching ignores case because of uppercase(), but an unknown event_type turns into null,
    // which means no filter, so "?event_type=bogus" returns logs of every type instead of an
    // error.
    val eventType = eventTypeStr?.let {
        runCatching { WebhookEventType.valueOf(it.uppercase()) }.getOrNull()
    }
    // toBooleanStrictOrNull accepts only the exact strings "true" and "false"; values such as "1"
    // or "TRUE" give null, so no success filter is applied.
    val success = call.request.queryParameters["success"]?.toBooleanStrictOrNull()
    // A limit or offset that is not an integer becomes null and is passed on as no value, not
    // rejected.
    val limit = call.request.queryParameters["limit"]?.toIntOrNull()
    val offset = call.request.queryParameters["offset"]?.toIntOrNull()

    val logs = ctx.webhookEventLogRepository.getFiltered(
        webhookId = id,
        eventType = eventType,
        success = success,
        limit = limit,
        offset = offset
    ).map { it.toApiWebhookEventLog() }

    // The count is the size of the returned page after limit and offset, not the total number of
    // matching logs.
    call.respond(ApiWebhookEventLogList(logs.size, logs))
}

/** GET /api/webhooks/logs - Get all webhook event logs (across all webhooks) */
internal suspend fun RoutingContext.handleGetAllWebhookLogs(ctx: HttpRouteContext) {
    // The filters are parsed the same lenient way as in handleGetWebhookLogs, but no webhookId is
    // passed, so results span every webhook and no existence check is done.
    val eventTypeStr = call.request.queryParameters["event_type"]
    val eventType = eventTypeStr?.let {
        runCatching { WebhookEventType.valueOf(it.uppercase()) }.getOrNull()
    }
    val success = call.request.queryParameters["success"]?.toBooleanStrictOrNull()
    val limit = call.request.queryParameters["limit"]?.toIntOrNull()
    val offset = call.request.queryParameters["offset"]?.toIntOrNull()

    val logs = ctx.webhookEventLogRepository.getFiltered(
        eventType = eventType,
        success = success,
        limit = limit,
        offset = offset
    ).map { it.toApiWebhookEventLog() }

    // As with the per-webhook endpoint, the count reflects only the entries in this response.
    call.respond(ApiWebhookEventLogList(logs.size, logs))
}
