/*
 * Implements get_sms_subscriptions. When the tool is enabled, it gets the system
 * SubscriptionManager and passes it, with the disabled ids and license info, to the shared
 * loadSubscriptions helper, then returns the result encoded with httpJson as a single text item.
 * Failures never escape as exceptions: a disabled tool, a missing SubscriptionManager, a missing
 * permission and any other exception each become a result with isError set.
 */
package hu.drareto.smsclient.service.mcp.connection.tools.getsmssubscriptions

import android.content.Context
import android.telephony.SubscriptionManager
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.service.http.connection.httpJson
import hu.drareto.smsclient.service.http.connection.loadSubscriptions
import hu.drareto.smsclient.service.mcp.connection.tools.McpTool
import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.serialization.json.buildJsonObject

/**
 * MCP tool `get_sms_subscriptions`: answers the subscriptions send_sms may use, as JSON text in
 * the shape of the HTTP API's /api/subscriptions.
 */
class GetSmsSubscriptionsMcpTool(
    private val context: Context,
    private val config: GetSmsSubscriptionsMcpToolConfig,
    private val disabledSubscriptionIds: Set<Int> = emptySet(),
    private val licenseInfo: LicenseInfo?
) : McpTool {

    /**
     * Empty properties and an empty required list tell clients the tool takes no arguments;
     * handleToolCall never reads any arguments it is sent.
     */
    override val tool: Tool = Tool(
        name = "get_sms_subscriptions",
        inputSchema = ToolSchema(properties = buildJsonObject {}, required = emptyList()),
        description = config.toolDescription
    )

    override suspend fun handleToolCall(
        connection: ClientConnection,
        request: CallToolRequest
    ): CallToolResult {
        // Checked on every call, so a disabled tool stays listed to clients but each call to it
        // returns an error result.
        if (!config.toolEnabled) {
            return CallToolResult(
                content = listOf(TextContent("Tool is disabled")),
                isError = true
            )
        }

        try {
            val manager = context.getSystemService(SubscriptionManager::class.java)
            // getSystemService can return null when the service is not available; this is answered
            // as an error instead of being passed on.
            if (manager == null) {
                return CallToolResult(
                    content = listOf(TextContent("SubscriptionManager is not available")),
                    isError = true
                )
            }

            val result = loadSubscriptions(manager, disabledSubscriptionIds, licenseInfo)

            return CallToolResult(
                content = listOf(TextContent(httpJson.encodeToString(result))),
                isError = false
            )
        } catch (e: SecurityException) {
            // Caught before the general Exception handler so that a missing permission gets its
            // own message; a null exception message is shown as "unknown error".
            return CallToolResult(
                content = listOf(TextContent("Missing required permission to read subscriptions: ${e.message ?: "unknown error"}")),
                isError = true
            )
        } catch (e: Exception) {
            return CallToolResult(
                content = listOf(TextContent("Failed to get subscriptions: ${e.message ?: "unknown error"}")),
                isError = true
            )
        }
    }

    /**
     * Returns the same string as tool.name.
     */
    override fun toString(): String {
        return "get_sms_subscriptions"
    }
}
