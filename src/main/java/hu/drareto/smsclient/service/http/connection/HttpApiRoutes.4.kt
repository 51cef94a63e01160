package hu.drareto.smsclient.service.http.connection

import android.provider.Telephony
import hu.drareto.smsclient.service.http.pojo.ApiError
import hu.drareto.smsclient.service.http.pojo.ApiInboxList
import hu.drareto.smsclient.service.http.pojo.ApiInboxMessage
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.Instant

// Inbox listing route: reads SMS inbox messages with optional filters and responds with the list.
internal suspend fun RoutingContext.handleGetInbox(ctx: HttpRouteContext) {
    try {
        // A value that is not a whole number is treated as if the parameter were absent, so the
        // inbox is not filtered by subscription rather than the request being rejected.
        val subscriptionIdParam = call.request.queryParameters["subscription_id"]?.toIntOrNull()
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()
        // Only the exact strings "true" and "false" are accepted; any other value falls back to
        // false.
        val filterUnread =
            call.request.queryParameters["filter_unread"]?.toBooleanStrictOrNull() ?: false
        val markAsRead =
            call.request.queryParameters["mark_as_read"]?.toBooleanStrictOrNull() ?: false

        // An explicit request for a disabled subscription is refused before any query runs.
        if (subscriptionIdParam != null && subscriptionIdParam in ctx.disabledSubscriptionIds) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiError("Access denied"))
            return
        }

        // An absent or non-numeric limit means no limit; zero and negative values are rejected.
        if (limit != null && limit <= 0) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid limit: must be greater than 0"))
            return
        }

        val selectionParts = mutableListOf<String>()
        val selectionArgs = mutableListOf<String>()

        if (subscriptionIdParam != null) {
            selectionParts.add("sub_id = ?")
            selectionArgs.add(subscriptionIdParam.toString())
        } else if (ctx.disabledSubscriptionIds.isNotEmpty()) {
            selectionParts.add(
                "sub_id NOT IN (${ctx.disabledSubscriptionIds.joinToString(",") { "?" }})",
            )
            selectionArgs.addAll(ctx.disabledSubscriptionIds.map(Int::toString))
        }

        // Arguments are appended in the same order as their clauses, so the placeholders stay
        // aligned after the join.
        if (filterUnread) {
            selectionParts.add("read = ?")
            selectionArgs.add("0")
        }

        // A null selection returns every inbox row.
        val selection = if (selectionParts.isEmpty()) null else selectionParts.joinToString(" AND ")
        val selectionArgs2 = selectionArgs.toTypedArray()
        val projection = arrayOf("_id", Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.READ, Telephony.Sms.SUBSCRIPTION_ID)
        val messages = mutableListOf<ApiInboxMessage>()

        ctx.appContext.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            projection,
            selection,
            selectionArgs2,
            "${Telephony.Sms.DATE} DESC",
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow("_id")
            val addressIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
            val bodyIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)
            val dateIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)
            val readIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.READ)
            val subIdIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.SUBSCRIPTION_ID)

            while (cursor.moveToNext()) {
                // Rows arrive newest first, so stopping here keeps the most recent messages. For
                // example, limit=3 returns the three latest.
                if (limit != null && messages.size >= limit) {
                    break
                }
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

        // Only the messages being returned are marked. Their read flags in the response still show
        // the state from before marking.
        val markedAsReadCount = if (markAsRead && messages.isNotEmpty()) {
            markInboxMessagesAsRead(ctx, messages.map { it.id })
        } else {
            0
        }

        call.respond(
            ApiInboxList(
                count = messages.size,
                filterUnread = filterUnread,
                markAsRead = markAsRead,
                markedAsReadCount = markedAsReadCount,
                subscriptionId = subscriptionIdParam,
                limit = limit,
                messages = messages,
            ),
        )
    } catch (e: SecurityException) {
        // Handled before the general Exception branch so that a missing permission yields 403
        // rather than 500.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ApiError("Missing required permission to read SMS messages: ${e.message ?: "unknown error"}"))
    } catch (e: Exception) {
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond(ApiError("Failed to list inbox SMS messages: ${e.message ?: "unknown error"}"))
    }
}
