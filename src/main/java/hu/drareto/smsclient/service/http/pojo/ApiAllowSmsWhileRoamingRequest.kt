/*
 * Serializable pairing of a slot index (JSON key sim_slot_index) with an enabled flag.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiAllowSmsWhileRoamingRequest(
    @SerialName("sim_slot_index") val simSlotIndex: Int,
    val enabled: Boolean,
)
