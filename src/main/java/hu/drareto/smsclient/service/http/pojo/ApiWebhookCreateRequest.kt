/*
 * Serializable body for a webhook create request, in which only url and events have no defaults.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The filter sets use snake_case wire names, and the defaults give an enabled webhook with an
 * empty secret and no filters.
 */
@Serializable
internal data class ApiWebhookCreateRequest(
    val url: String,
    val events: Set<String>,
    val enabled: Boolean = true,
    val secret: String = "",
    @SerialName("filter_sender_ids") val filterSenderIds: Set<String> = emptySet(),
    @SerialName("filter_subscription_ids") val filterSubscriptionIds: Set<Int> = emptySet(),
)
