package hu.drareto.smsclient.service.mcp.connection.tools.listinbox

import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import hu.drareto.smsclient.service.mcp.connection.tools.McpTool
import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.time.Instant

/**
 * MCP tool `list_inbox`: answers inbox SMS messages, newest first, as JSON text in the shape of
 * the HTTP API's /api/inbox. Marking as read needs the app to be the default SMS app.
 */
class ListInboxMcpTool(
    private val context: Context,
    private val config: ListInboxMcpToolConfig,
    private val disabledSubscriptionIds: Set<Int> = emptySet()
) : McpTool {

    override val tool: Tool = Tool(
        name = "list_inbox",
        inputSchema = ToolSchema(
            properties = buildJsonObject {
                put("subscription_id", buildJsonObject {
                    put("type", "integer")
                    put("description", config.subscriptionIdDescription)
                })
                put("limit", buildJsonObject {
                    put("type", "integer")
                    put("description", config.limitDescription)
                })
                put("filter_unread", buildJsonObject {
                    put("type", "boolean")
                    put("description", config.filterUnreadDescription)
                })
                put("mark_as_read", buildJsonObject {
                    put("type", "boolean")
                    put("description", config.markAsReadDescription)
                })
            },
            required = emptyList()
        ),
        description = config.toolDescription
    )

    override suspend fun handleToolCall(
        connection: ClientConnection,
        request: CallToolRequest
    ): CallToolResult {
        if (!config.toolEnabled) {
            return CallToolResult(
                content = listOf(TextContent("Tool is disabled")),
                isError = true
            )
        }

        // Values of the wrong type are treated as if they were not given, as in the HTTP handler.
        val arguments = request.arguments ?: JsonObject(emptyMap())
        val subscriptionId = arguments["subscription_id"]?.jsonPrimitive?.intOrNull
        val limit = arguments["limit"]?.jsonPrimitive?.intOrNull
        val filterUnread = arguments["filter_unread"]?.jsonPrimitive?.booleanOrNull ?: false
        val markAsRead = arguments["mark_as_read"]?.jsonPrimitive?.booleanOrNull ?: false

        if (subscriptionId != null && subscriptionId in disabledSubscriptionIds) {
            return CallToolResult(
                content = listOf(TextContent("Access denied")),
                isError = true
            )
        }
        if (limit != null && limit <= 0) {
            return CallToolResult(
                content = listOf(TextContent("Invalid limit: must be greater than 0")),
                isError = true
            )
        }

        try {
            val selectionParts = mutableListOf<String>()
            val selectionArgs = mutableListOf<String>()
            if (subscriptionId != null) {
                selectionParts.add("sub_id = ?")
                selectionArgs.add(subscriptionId.toString())
            } else if (disabledSubscriptionIds.isNotEmpty()) {
                selectionParts.add("sub_id NOT IN (${disabledSubscriptionIds.joinToString(",") { "?" }})")
                selectionArgs.addAll(disabledSubscriptionIds.map(Int::toString))
            }
            if (filterUnread) {
                selectionParts.add("read = ?")
                selectionArgs.add("0")
            }

            val projection = arrayOf("_id", Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.READ, Telephony.Sms.SUBSCRIPTION_ID)
            val messages = mutableListOf<JsonObject>()
            val ids = mutableListOf<Long>()

            context.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                projection,
                if (selectionParts.isEmpty()) null else selectionParts.joinToString(" AND "),
                selectionArgs.toTypedArray(),
                "${Telephony.Sms.DATE} DESC"
            )?.use { cursor ->
                while (cursor.moveToNext() && (limit == null || messages.size < limit)) {
                    ids.add(cursor.getLong(0))
                    messages.add(buildJsonObject {
                        put("id", cursor.getLong(0))
                        put("address", cursor.getString(1).orEmpty())
                        put("body", cursor.getString(2).orEmpty())
                        put("date", Instant.ofEpochMilli(cursor.getLong(3)).toString())
                        put("read", cursor.getInt(4) != 0)
                        put("subscription_id", cursor.getInt(5))
                    })
                }
            }

            // The read flags above still show the state from before marking.
            val markedAsReadCount = if (markAsRead && ids.isNotEmpty()) {
                val values = ContentValues().apply { put(Telephony.Sms.READ, 1) }
                context.contentResolver.update(
                    Telephony.Sms.Inbox.CONTENT_URI,
                    values,
                    "_id IN (${ids.joinToString(",") { "?" }})",
                    ids.map(Long::toString).toTypedArray()
                )
            } else {
                0
            }

            val result = buildJsonObject {
                put("count", messages.size)
                put("filter_unread", filterUnread)
                put("mark_as_read", markAsRead)
                put("marked_as_read_count", markedAsReadCount)
                put("subscription_id", subscriptionId)
                put("limit", limit)
                putJsonArray("messages") { messages.forEach { add(it) } }
            }

            return CallToolResult(
                content = listOf(TextContent(result.toString())),
                isError = false
            )
        } catch (e: SecurityException) {
            return CallToolResult(
                content = listOf(TextContent("Missing required permission to read SMS messages: ${e.message ?: "unknown error"}")),
                isError = true
            )
        } catch (e: Exception) {
            return CallToolResult(
                content = listOf(TextContent("Failed to list inbox SMS messages: ${e.message ?: "unknown error"}")),
                isError = true
            )
        }
    }

    override fun toString(): String {
        return "list_inbox"
    }
}
