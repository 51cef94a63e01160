/*
 * Holds per-subscription SMS counts of successful and failed sends, read from snake_case JSON
 * keys; none of the three fields has a default, so each must be present when decoding.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiSmsStats(
    @SerialName("subscription_id")
    val subscriptionId: Int,
    @SerialName("sent_successfully_count")
    val sentSuccessfullyCount: Int,
    @SerialName("sent_failed_count")
    val sentFailedCount: Int
)
