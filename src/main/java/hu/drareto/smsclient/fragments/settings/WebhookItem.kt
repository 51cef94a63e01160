/*
 * Wraps one Webhook as a list row for WebhookAdapter.
 */
package hu.drareto.smsclient.fragments.settings

import hu.drareto.smsclient.service.http.webhook.Webhook

data class WebhookItem(
    val webhook: Webhook,
)
