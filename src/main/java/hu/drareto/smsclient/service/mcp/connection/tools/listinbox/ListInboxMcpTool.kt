/*
 * Implements list_inbox. The schema declares four optional arguments with descriptions taken from
 * config. handleToolCall reads them leniently, rejects an explicitly disabled subscription id or a
 * non-positive limit, and otherwise calls the shared loadInbox helper. It returns the result
 * encoded with httpJson as a single text item. Errors never escape as exceptions; each one becomes
 * a result with isError set and a short message.
 */
package hu.drareto.smsclient.service.mcp.connection.tools.listinbox

import android.content.Context
import hu.drareto.smsclient.service.http.connection.httpJson
import hu.drareto.smsclient.service.http.connection.loadInbox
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
                // Each property has only a type and the configured description, with no defaults
                // or bounds, so the limit and subscription checks are done in handleToolCall.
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
        // Checked on every call, so a disabled tool stays listed but each call to it returns an
        // error result.
        if (!config.toolEnabled) {
            return CallToolResult(
                content = listOf(TextContent("Tool is disabled")),
                isError = true
            )
        }

        // Values of the wrong type are treated as if they were not given, as in the HTTP handler.
        val arguments = request.arguments ?: JsonObject(emptyMap())
        // A numeric string such as "3" still parses to 3 through intOrNull, while "abc" or 2.5
        // give null, and the argument then counts as not given.
        val subscriptionId = arguments["subscription_id"]?.jsonPrimitive?.intOrNull
        val limit = arguments["limit"]?.jsonPrimitive?.intOrNull
        // A missing or non-boolean value means false, so unread filtering and marking as read are
        // both off by default.
        val filterUnread = arguments["filter_unread"]?.jsonPrimitive?.booleanOrNull ?: false
        val markAsRead = arguments["mark_as_read"]?.jsonPrimitive?.booleanOrNull ?: false

        // An explicit request for a disabled subscription is refused here; without
        // subscription_id, the disabled set is still passed to loadInbox.
        if (subscriptionId != null && subscriptionId in disabledSubscriptionIds) {
            return CallToolResult(
                content = listOf(TextContent("Access denied")),
                isError = true
            )
        }
        // Example: a limit of 0 or -5 is rejected here, while null means no limit was given and is
        // passed on to loadInbox as null.
        if (limit != null && limit <= 0) {
            return CallToolResult(
                content = listOf(TextContent("Invalid limit: must be greater than 0")),
                isError = true
            )
        }

        try {
            val result = loadInbox(context, disabledSubscriptionIds, subscriptionId, limit, filterUnread, markAsRead)
            return CallToolResult(
                content = listOf(TextContent(httpJson.encodeToString(result))),
                isError = false
            )
        } catch (e: SecurityException) {
            // Caught before the general Exception handler so that a missing permission gets its
            // own message; a null exception message is shown as "unknown error".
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

    /**
     * Returns the same string as tool.name.
     */
    override fun toString(): String {
        return "list_inbox"
    }
}
