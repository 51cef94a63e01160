/*
 * Holds one webhook payload as a kotlinx.serialization data class, with SerialName mapping
 * snake_case JSON keys onto camelCase properties.
 */
package hu.drareto.smsclient.service.http.webhook

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so an instance can be built or decoded with
 * only the fields that apply to its case; nothing here checks the part counts against each other.
 */
@Serializable
data class WebhookPayloadData(
    @SerialName("message_id")
    val messageId: String? = null,
    val status: String? = null,
    val to: String? = null,
    val from: String? = null,
    val text: String? = null,
    @SerialName("subscription_id")
    val subscriptionId: Int? = null,
    @SerialName("sim_slot_index")
    val simSlotIndex: Int? = null,
    val error: String? = null,
    val attempt: Int? = null,
    @SerialName("total_parts")
    val totalParts: Int? = null,
    @SerialName("successful_parts")
    val successfulParts: Int? = null,
    @SerialName("failed_parts")
    val failedParts: Int? = null,
    @SerialName("delivery_status")
    val deliveryStatus: String? = null,
    @SerialName("delivery_date")
    val deliveryDate: String? = null,
    @SerialName("submit_date")
    val submitDate: String? = null
)
