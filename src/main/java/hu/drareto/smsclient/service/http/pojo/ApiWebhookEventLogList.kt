/*
 * Serializable holder pairing a count with a list of webhook event logs.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.Serializable

@Serializable
data class ApiWebhookEventLogList(
    val count: Int,
    val logs: List<ApiWebhookEventLog>
)
