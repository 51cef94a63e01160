/*
 * Serializable body pairing an enabled flag with a slot index under JSON key sim_slot_index.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiIncomingSmsForwardingRequest(
    @SerialName("sim_slot_index") val simSlotIndex: Int,
    val enabled: Boolean,
)
