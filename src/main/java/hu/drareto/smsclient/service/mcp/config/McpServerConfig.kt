/*
 * Holds the MCP server settings as a kotlinx.serialization data class whose properties map to
 * snake_case keys through @SerialName. Every property has a default, so a key missing from the
 * input decodes to that default. For example, an empty object gives port 9531 with CORS and basic
 * auth both off. Settings for three tools are nested as their own config objects.
 */
package hu.drareto.smsclient.service.mcp.config

import hu.drareto.smsclient.service.mcp.connection.tools.getsmssubscriptions.GetSmsSubscriptionsMcpToolConfig
import hu.drareto.smsclient.service.mcp.connection.tools.listinbox.ListInboxMcpToolConfig
import hu.drareto.smsclient.service.mcp.connection.tools.sendsms.SendSmsMcpToolConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * disabledSubscriptionIds is a Set, so duplicate ids in the input collapse into one entry.
 */
@Serializable
data class McpServerConfig(

    @SerialName("port")
    val port: Int = 9531,

    @SerialName("cors_enabled")
    val corsEnabled: Boolean = false,

    @SerialName("cors_allowed_origins")
    val corsAllowedOrigins: List<String> = listOf("*"),

    @SerialName("basic_auth_enabled")
    val basicAuthEnabled: Boolean = false,

    @SerialName("basic_auth_username")
    val basicAuthUsername: String = "",

    @SerialName("basic_auth_password")
    val basicAuthPassword: String = "",

    @SerialName("disabled_subscription_ids")
    val disabledSubscriptionIds: Set<Int> = emptySet(),

    @SerialName("instructions")
    val instructions: String = "",

    @SerialName("send_sms_tool_config")
    val sendSmsToolConfig: SendSmsMcpToolConfig = SendSmsMcpToolConfig(),

    @SerialName("get_sms_subscriptions_tool_config")
    val getSmsSubscriptionsToolConfig: GetSmsSubscriptionsMcpToolConfig = GetSmsSubscriptionsMcpToolConfig(),

    @SerialName("list_inbox_tool_config")
    val listInboxToolConfig: ListInboxMcpToolConfig = ListInboxMcpToolConfig()
)
