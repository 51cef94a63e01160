/*
 * Holds one decoded inbox response with snake_case JSON keys mapped to camelCase properties,
 * carrying a count, read-filter flags, and the message list.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the payload, but count and messages have none, so
 * decoding fails without them; count is kept as sent, not derived from messages.
 */
@Serializable
data class ApiInboxList(
    val count: Int,
    @SerialName("filter_unread") val filterUnread: Boolean = false,
    @SerialName("mark_as_read") val markAsRead: Boolean = false,
    @SerialName("marked_as_read_count") val markedAsReadCount: Int = 0,
    @SerialName("subscription_id") val subscriptionId: Int? = null,
    val limit: Int? = null,
    val messages: List<ApiInboxMessage>
)
