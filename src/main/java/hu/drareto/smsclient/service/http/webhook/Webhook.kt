/*
 * Holds the serializable record of a stored webhook and converts it into the ApiWebhook model. The
 * conversion copies each field as it is, except the event set, which becomes a set of lowercase
 * names.
 */
package hu.drareto.smsclient.service.http.webhook

import hu.drareto.smsclient.service.http.pojo.ApiWebhook
import kotlinx.serialization.Serializable

/**
 * A stored webhook. Empty filter sets mean no filter; the counters are kept by WebhookDispatcher.
 */
@Serializable
data class Webhook(
    val id: String,
    val url: String,
    val events: Set<WebhookEventType>,
    val enabled: Boolean,
    val secret: String,
    val filterSenderIds: Set<String>,
    val filterSubscriptionIds: Set<Int>,
    val createdAt: String,
    val updatedAt: String,
    val lastTriggeredAt: String? = null,
    val totalCalls: Int = 0,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val lastResponseCode: Int? = null,
)

/**
 * Lowercasing the enum constant names turns OUTGOING_STATUS into "outgoing_status", the same text
 * as that constant's SerialName.
 */
fun Webhook.toApiWebhook(): ApiWebhook {
    /**
     * The arguments are positional, so their order must match ApiWebhook's parameter order
     * whenever either class changes.
     */
    return ApiWebhook(
        this.id,
        this.url,
        this.events.map { it.name.lowercase() }.toSet(),
        this.enabled,
        this.secret,
        this.filterSenderIds,
        this.filterSubscriptionIds,
        this.createdAt,
        this.updatedAt,
        this.lastTriggeredAt,
        this.totalCalls,
        this.successCount,
        this.failureCount,
        this.lastResponseCode
    )
}
