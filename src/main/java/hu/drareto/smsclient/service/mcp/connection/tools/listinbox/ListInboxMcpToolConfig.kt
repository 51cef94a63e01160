/*
 * Holds the settings for a tool that lists inbox SMS messages: an on/off switch plus the
 * description texts for the tool and its four parameters (subscription ID, limit, unread filter
 * and mark-as-read). Every field has a default, so the tool comes out enabled with these English
 * descriptions unless the stored settings override them.
 */
package hu.drareto.smsclient.service.mcp.connection.tools.listinbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields are read and written under snake_case keys. Any key missing from the input falls back to
 * its default, so partial settings still decode.
 */
@Serializable
data class ListInboxMcpToolConfig(
    @SerialName("tool_enabled")
    val toolEnabled: Boolean = true,

    @SerialName("tool_description")
    val toolDescription: String =
        "Lists SMS messages from the device inbox with optional subscription filtering, unread filtering, " +
                "result limiting, and read-state update.",

    @SerialName("subscription_id_description")
    val subscriptionIdDescription: String =
        "Optional subscription ID used to return inbox SMS messages only for the specified SIM subscription.",

    @SerialName("limit_description")
    val limitDescription: String =
        "Maximum number of inbox SMS messages to return.",

    @SerialName("filter_unread_description")
    val filterUnreadDescription: String =
        "If true, only unread inbox SMS messages are returned.",

    @SerialName("mark_as_read_description")
    val markAsReadDescription: String =
        "If true, marks the returned inbox SMS messages as read after fetching them."
)
