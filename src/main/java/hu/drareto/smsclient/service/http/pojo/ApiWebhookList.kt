/*
 * Serializable holder pairing a count with a list of webhooks.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.Serializable

@Serializable
data class ApiWebhookList(
    val count: Int,
    val webhooks: List<ApiWebhook>
)
