package hu.drareto.smsclient.service.mcp.connection.tools.getsmssubscriptions

import android.content.Context
import android.telephony.SubscriptionManager
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.service.mcp.connection.tools.McpTool
import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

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

    override val tool: Tool = Tool(
        name = "get_sms_subscriptions",
        inputSchema = ToolSchema(properties = buildJsonObject {}, required = emptyList()),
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

        try {
            val manager = context.getSystemService(SubscriptionManager::class.java)
            if (manager == null) {
                return CallToolResult(
                    content = listOf(TextContent("SubscriptionManager is not available")),
                    isError = true
                )
            }

            // The same selection as send_sms: disabled subscriptions are removed first, then the
            // license connection limit keeps the first N in system order.
            val subscriptions = (manager.activeSubscriptionInfoList ?: emptyList()).filterNot { disabledSubscriptionIds.contains(it.subscriptionId) }
            val allowedSubscriptionLimit = licenseInfo?.limitations?.connectionLimit?.coerceAtLeast(0)
            val activeSimSubscriptions = if (allowedSubscriptionLimit != null && allowedSubscriptionLimit < subscriptions.size) {
                subscriptions.take(allowedSubscriptionLimit)
            } else {
                subscriptions
            }

            val result = buildJsonObject {
                put("count", activeSimSubscriptions.size)
                putJsonArray("subscriptions") {
                    activeSimSubscriptions.forEach { info ->
                        addJsonObject {
                            put("subscription_id", info.subscriptionId)
                            put("sim_slot_index", info.simSlotIndex)
                            put("carrier_name", info.carrierName?.toString() ?: "")
                            put("display_name", info.displayName?.toString() ?: "")
                            put("number", info.number ?: "")
                        }
                    }
                }
            }

            return CallToolResult(
                content = listOf(TextContent(result.toString())),
                isError = false
            )
        } catch (e: SecurityException) {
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

    override fun toString(): String {
        return "get_sms_subscriptions"
    }
}
