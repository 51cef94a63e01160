package hu.drareto.smsclient.service.http.webhook

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Webhook payload structure.
 */
@Serializable
data class WebhookPayload(
    val event: WebhookEventType,
    val timestamp: String,
    @SerialName("webhook_id")
    val webhookId: String,
    val data: WebhookPayloadData
)
