/*
 * Request body for serialization carrying webhook settings; every field is nullable and defaults
 * to null, and both filter sets use snake_case names on the wire.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiWebhookUpdateRequest(
    val url: String? = null,
    val events: Set<String>? = null,
    val enabled: Boolean? = null,
    val secret: String? = null,
    @SerialName("filter_sender_ids")
    val filterSenderIds: Set<String>? = null,
    @SerialName("filter_subscription_ids")
    val filterSubscriptionIds: Set<Int>? = null,
)
