package hu.drareto.smsclient.service.mcp.connection.tools.getsmssubscriptions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The tool takes no parameters, so only the switch and the description are configurable.
 */
@Serializable
data class GetSmsSubscriptionsMcpToolConfig(
    @SerialName("tool_enabled")
    val toolEnabled: Boolean = true,

    @SerialName("tool_description")
    val toolDescription: String =
        "Lists the SIM subscriptions that can be used for sending SMS, with their subscription IDs."
)
