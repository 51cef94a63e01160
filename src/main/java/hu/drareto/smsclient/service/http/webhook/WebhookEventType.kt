package hu.drareto.smsclient.service.http.webhook

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event types for webhooks.
 */
@Serializable
enum class WebhookEventType {
    /** Outgoing message status change */
    @SerialName("outgoing_status")
    OUTGOING_STATUS,

    /** Delivery report for a sent message */
    @SerialName("delivery_report")
    DELIVERY_REPORT,

    /** Incoming message received */
    @SerialName("incoming_message")
    INCOMING_MESSAGE
}
