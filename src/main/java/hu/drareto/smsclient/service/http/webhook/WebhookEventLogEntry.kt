/*
 * Holds one webhook delivery attempt as a serializable record with snake_case JSON keys, and
 * converts it into the API event-log model. The response fields and retryAttempt have defaults, so
 * JSON without them still decodes as null or 0.
 */
package hu.drareto.smsclient.service.http.webhook

import hu.drareto.smsclient.service.http.pojo.ApiWebhookEventLog
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebhookEventLogEntry(
    val id: String,
    @SerialName("webhook_id") val webhookId: String,
    @SerialName("webhook_url") val webhookUrl: String,
    @SerialName("event_type") val eventType: WebhookEventType,
    val timestamp: String,
    @SerialName("request_payload") val requestPayload: String,
    @SerialName("response_code") val responseCode: Int? = null,
    @SerialName("response_time_ms") val responseTimeMs: Long? = null,
    @SerialName("error_message") val errorMessage: String? = null,
    val success: Boolean,
    @SerialName("retry_attempt") val retryAttempt: Int = 0
) {
    /**
     * requestPayload is not passed on. eventType becomes its enum constant name in lowercase, so a
     * constant named FOO_BAR is sent as "foo_bar".
     */
    fun toApiWebhookEventLog(): ApiWebhookEventLog {
        return ApiWebhookEventLog(
            id = id,
            webhookId = webhookId,
            webhookUrl = webhookUrl,
            eventType = eventType.name.lowercase(),
            timestamp = timestamp,
            responseCode = responseCode,
            responseTimeMs = responseTimeMs,
            errorMessage = errorMessage,
            success = success,
            retryAttempt = retryAttempt
        )
    }
}
