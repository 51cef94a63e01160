/*
 * Serializable subscription record whose snake_case JSON keys map to camelCase properties through
 * SerialName.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiSubscription(
    @SerialName("subscription_id") val subscriptionId: Int,
    @SerialName("sim_slot_index") val simSlotIndex: Int,
    @SerialName("carrier_name") val carrierName: String,
    @SerialName("display_name") val displayName: String,
    val number: String
)
