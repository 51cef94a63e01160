/*
 * Holds one webhook event log entry exchanged as JSON through kotlinx.serialization, with
 * snake_case keys mapped to properties by SerialName.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON without response code, response time, error message or retry attempt still decodes, since
 * these default to null or 0; every other field must be present.
 */
@Serializable
data class ApiWebhookEventLog(
    val id: String,
    @SerialName("webhook_id")
    val webhookId: String,
    @SerialName("webhook_url")
    val webhookUrl: String,
    @SerialName("event_type")
    val eventType: String,
    val timestamp: String,
    @SerialName("response_code")
    val responseCode: Int? = null,
    @SerialName("response_time_ms")
    val responseTimeMs: Long? = null,
    @SerialName("error_message")
    val errorMessage: String? = null,
    val success: Boolean,
    @SerialName("retry_attempt")
    val retryAttempt: Int = 0,
)
