/*
 * Serves a Server-Sent Events stream that first pushes a snapshot of the current state to each new
 * client and then relays live updates from the shared event bus. The route handler calls
 * sendInitialState, which reads the controller, log consumer, HTTP SMS statistics and webhook
 * repository, and sends one named JSON event per piece of state. After the snapshot, each bus
 * event is turned into a JSON payload by serializeEvent and sent under that event's own name. The
 * snapshot must finish before collection starts, because collection suspends for the rest of the
 * session.
 */
package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.pojo.ApiConnectionInfo
import hu.drareto.smsclient.service.http.pojo.ApiLogMessage
import hu.drareto.smsclient.service.http.pojo.ApiServiceStatus
import hu.drareto.smsclient.service.http.pojo.ApiSmsStats
import hu.drareto.smsclient.service.http.pojo.ApiWebhook
import hu.drareto.smsclient.service.http.pojo.ApiWebhookEventLog
import hu.drareto.smsclient.service.http.webhook.toApiWebhook
import hu.drareto.smsclient.service.mcp.pojo.SendSmsStatistics

import io.ktor.server.routing.Route
import io.ktor.server.sse.ServerSSESession
import io.ktor.server.sse.sse
import io.ktor.sse.ServerSentEvent

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Routes for the Server-Sent Events stream (`/api/events`).
 *
 * On connect, the handler sends a snapshot of the current state (status,
 * connections, log sources, recent logs, stats, MCP endpoint, webhooks).
 * After that, events from the event bus are forwarded.
 */
fun Route.configureSseRoutes(ctx: HttpRouteContext) {
    // Each connected client runs this block in its own session, so every client gets its own
    // snapshot before it gets any bus events.
    sse("/api/events") {
        // Send initial state
        sendInitialState(this, ctx)

        // Stream events (must be last - collect blocks the coroutine)
        ctx.eventBus.events.collect { event ->
            send(ServerSentEvent(data = serializeEvent(event), event = event.eventName))
        }
    }
}

/** Sends a snapshot of the current state to the newly connected client. */
private suspend fun sendInitialState(session: ServerSSESession, ctx: HttpRouteContext) {
    // Status
    val baseUrl = "http://${session.call.request.headers["Host"] ?: "localhost"}"
    session.send(ServerSentEvent(
        data = httpJson.encodeToString<ApiServiceStatus>(ApiServiceStatus(
            smsServiceRunning = ctx.controller.isSmsServiceRunning(),
            mcpServiceRunning = ctx.controller.isMcpServiceRunning(),
            httpServiceRunning = true,
            mcpEndpoint = ctx.controller.mcpEndpoint,
            httpEndpoint = baseUrl
        )),
        event = "status"
    ))

    // Connections
    session.send(ServerSentEvent(
        data = httpJson.encodeToString<List<ApiConnectionInfo>>(ctx.controller.connectionDetails),
        event = "connections"
    ))

    // Log sources
    val allSources = mutableListOf<String>()
    // The merged list keeps the controller's names first and in order, adds "C[HTTP-server]" once,
    // then appends consumer names not yet present; controller ["A","B"] and consumer ["B","C"]
    // give ["A","B","C[HTTP-server]","C"].
    for (s in ctx.controller.logSourceNames) {
        allSources.add(s)
    }
    if (!allSources.contains("C[HTTP-server]")) {
        allSources.add("C[HTTP-server]")
    }
    for (name in ctx.logConsumer.sourceNames) {
        if (!allSources.contains(name)) allSources.add(name)
    }
    session.send(ServerSentEvent(
        data = httpJson.encodeToString<List<String>>(allSources),
        event = "log_sources"
    ))

    // Recent logs
    for (msg in ctx.logConsumer.getRecentLogs()) {
        // Each buffered message becomes its own "log" event, in the order getRecentLogs returns
        // them.
        session.send(ServerSentEvent(
            data = httpJson.encodeToString<ApiLogMessage>(msg),
            event = "log"
        ))
    }

    // HTTP SMS stats
    session.send(ServerSentEvent(
        data = httpJson.encodeToString<Map<Int, SendSmsStatistics>>(ctx.httpSmsStats),
        event = "http_sms_stats"
    ))

    // MCP SMS stats
    session.send(ServerSentEvent(
        data = httpJson.encodeToString<Map<Int, SendSmsStatistics>>(ctx.controller.mcpSmsStats),
        event = "mcp_sms_stats"
    ))

    // MCP endpoint
    val endpointObj: JsonObject = buildJsonObject {
        // This is the same {"endpoint": ...} shape that serializeEvent builds for a live
        // McpEndpoint event.
        put("endpoint", ctx.controller.mcpEndpoint)
    }
    session.send(ServerSentEvent(
        data = httpJson.encodeToString<JsonObject>(endpointObj),
        event = "mcp_endpoint"
    ))

    // Webhooks
    val webhooks = ctx.webhookRepository.getAll().map { it.toApiWebhook() }
    // Stored webhooks are converted with toApiWebhook and sent together as one list, not one event
    // per webhook.
    session.send(ServerSentEvent(
        data = httpJson.encodeToString<List<ApiWebhook>>(webhooks),
        event = "webhook_list"
    ))
}

/** Serializes an [HttpEvent] to its JSON string representation. */
private fun serializeEvent(event: HttpEvent): String = when (event) {
    is HttpEvent.Status -> httpJson.encodeToString<ApiServiceStatus>(event.status)
    is HttpEvent.Connections -> httpJson.encodeToString<List<ApiConnectionInfo>>(event.connections)
    is HttpEvent.ConnectionsCleared -> "{}"
    is HttpEvent.SmsStats -> httpJson.encodeToString<List<ApiSmsStats>>(event.stats)
    is HttpEvent.McpEndpoint -> {
        val obj: JsonObject = buildJsonObject {
            // A null endpoint is sent as an empty string, so the payload always carries a string
            // value; null gives {"endpoint":""}.
            put("endpoint", event.endpoint ?: "")
        }
        httpJson.encodeToString<JsonObject>(obj)
    }
    is HttpEvent.McpSmsStats -> httpJson.encodeToString<Map<Int, SendSmsStatistics>>(event.stats)
    is HttpEvent.HttpSmsStats -> httpJson.encodeToString<Map<Int, SendSmsStatistics>>(event.stats)
    is HttpEvent.Log -> httpJson.encodeToString<ApiLogMessage>(event.message)
    is HttpEvent.LogSources -> httpJson.encodeToString<List<String>>(event.sources)
    is HttpEvent.WebhookList -> httpJson.encodeToString<List<ApiWebhook>>(event.webhooks)
    is HttpEvent.WebhookEventLog -> httpJson.encodeToString<ApiWebhookEventLog>(event.log)
}
