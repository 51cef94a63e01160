package hu.drareto.smsclient.service.http.webhook

import hu.drareto.smsclient.service.http.pojo.ApiWebhook

fun Webhook.toApiWebhook(): ApiWebhook {
    // Event names are lowercased enum names, so OUTGOING_STATUS becomes "outgoing_status", the
    // same text as its SerialName.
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
