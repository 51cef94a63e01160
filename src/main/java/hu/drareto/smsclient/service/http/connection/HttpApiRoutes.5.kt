package hu.drareto.smsclient.service.http.connection

import android.content.ContentValues
import android.provider.Telephony
import hu.drareto.smsclient.service.http.pojo.ApiConnectionList
import hu.drareto.smsclient.service.http.pojo.ApiError
import hu.drareto.smsclient.service.http.pojo.ApiLicenseInfo
import hu.drareto.smsclient.service.http.pojo.ApiLogList
import hu.drareto.smsclient.service.http.pojo.ApiLogMessage
import hu.drareto.smsclient.service.http.pojo.ApiLogSourceList
import hu.drareto.smsclient.service.http.pojo.ApiSmsStats
import hu.drareto.smsclient.service.http.pojo.ApiSmsStatsList
import hu.drareto.smsclient.utils.log.OzLogSource
import hu.drareto.smsclient.utils.log.OzSystemLogger
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Marks the given inbox messages as read and returns the number of updated rows. */
private fun markInboxMessagesAsRead(ctx: HttpRouteContext, ids: List<Long>): Int {
    // An empty list returns before querying, since "_id IN ()" would not be valid SQL.
    if (ids.isEmpty()) return 0
    // One placeholder per id; the ids are passed as selection arguments.
    val selection = "_id IN (" + ids.joinToString(",") { "?" } + ")"
    // The arguments line up one-to-one with the placeholders, in the same order as the ids.
    val selectionArgs = ids.map { it.toString() }.toTypedArray()
    val values = ContentValues()
    values.put("read", 1)
    return ctx.appContext.contentResolver.update(Telephony.Sms.Inbox.CONTENT_URI, values, selection, selectionArgs)
}

private suspend fun RoutingContext.handleGetConnections(ctx: HttpRouteContext) {
    val connections = ctx.controller.connectionDetails
    call.respond(ApiConnectionList(count = connections.size, connections = connections))
}

/** Returns the SMS send statistics collected for HTTP requests. */
private suspend fun RoutingContext.handleGetHttpSmsStats(ctx: HttpRouteContext) {
    val stats = ctx.httpSmsStats
    call.respond(ApiSmsStatsList(
        count = stats.size,
        stats = stats.map { (id, s) -> ApiSmsStats(id, s.sentSuccessfullyCount, s.sentFailedCount) },
    ))
}

/** Returns the SMS send statistics collected for MCP requests. */
private suspend fun RoutingContext.handleGetMcpSmsStats(ctx: HttpRouteContext) {
    val stats = ctx.controller.mcpSmsStats
    call.respond(ApiSmsStatsList(
        count = stats.size,
        stats = stats.map { (id, s) -> ApiSmsStats(id, s.sentSuccessfullyCount, s.sentFailedCount) },
    ))
}

/** Returns the names of all known log sources, including the HTTP server's own. */
private suspend fun RoutingContext.handleGetLogSources(ctx: HttpRouteContext) {
    val sources = ctx.controller.logSourceNames.toMutableList()
    // Controller names come first and keep their order; the server's own source is appended only
    // if missing, so it is never listed twice.
    if (!sources.contains("C[HTTP-server]")) sources.add("C[HTTP-server]")
    // Consumer names that are already present are skipped, keeping every name in the response
    // unique.
    ctx.logConsumer.sourceNames.forEach { if (!sources.contains(it)) sources.add(it) }
    call.respond(ApiLogSourceList(count = sources.size, sources = sources))
}

/** Returns the cached log entries for the given source. Query parameter: source */
private suspend fun RoutingContext.handleGetLogs(ctx: HttpRouteContext) {
    val sourceName = call.request.queryParameters["source"]
    // A missing or blank source is rejected with 400; the return stops a second response from
    // being sent.
    if (sourceName.isNullOrBlank()) {
        call.respond(HttpStatusCode.BadRequest, ApiError("Missing required parameter: source"))
        return
    }
    val source = OzLogSource.getOrCreate(sourceName)
    val messages = OzSystemLogger.getFileConsumerCache(source)
    val logList = messages.map { msg ->
        ApiLogMessage(
            level = msg.level.name.lowercase(),
            source = msg.source.name,
            dateTime = msg.dateTime.toString(),
            message = msg.message,
        )
    }
    call.respond(ApiLogList(entryCount = logList.size, entries = logList))
}

/** Returns license information including activation state and limits. */
private suspend fun RoutingContext.handleGetLicense(ctx: HttpRouteContext) {
    val info = ctx.licenseInfo
    // Without license data the response still has the same shape: state "unknown", not activated,
    // and no limits.
    if (info == null) {
        // The unrestricted SMS limit is reported whether or not license data exists.
        call.respond(ApiLicenseInfo(
            state = "unknown",
            validUntil = null,
            serialNumber = null,
            isActivated = false,
            connectionLimit = null,
            capacityPerMinute = null,
            unrestrictedSmsLimit = ctx.unrestrictedSmsLimit,
        ))
        return
    }
    call.respond(ApiLicenseInfo(
        state = info.state.name,
        validUntil = info.validUntil?.toString(),
        serialNumber = info.serialNumber,
        isActivated = info.isActivatedAndNotExpired,
        connectionLimit = info.limitations?.connectionLimit,
        capacityPerMinute = info.limitations?.capacityPerMinute,
        unrestrictedSmsLimit = ctx.unrestrictedSmsLimit,
    ))
}

/** Returns the current HTTP server configuration. */
private suspend fun RoutingContext.handleGetConfig(ctx: HttpRouteContext) {
    call.respond(ctx.config.toApiHttpConfig())
}
