/*
 * Describes a webhook as the HTTP API serializes it, with snake_case JSON names for the fields
 * made of several words.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * lastTriggeredAt and lastResponseCode can be null. The dispatcher stores a null response code
 * when the request threw.
 */
@Serializable
data class ApiWebhook(
    val id: String,
    val url: String,
    val events: Set<String>,
    val enabled: Boolean,
    val secret: String,
    @SerialName("filter_sender_ids") val filterSenderIds: Set<String>,
    @SerialName("filter_subscription_ids") val filterSubscriptionIds: Set<Int>,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("last_triggered_at") val lastTriggeredAt: String?,
    @SerialName("total_calls") val totalCalls: Int,
    @SerialName("success_count") val successCount: Int,
    @SerialName("failure_count") val failureCount: Int,
    @SerialName("last_response_code") val lastResponseCode: Int?,
)
