/*
 * Serializable request carrying one SIM slot index, serialized under the name sim_slot_index
 * instead of simSlotIndex.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiReconnectRequest(
    @SerialName("sim_slot_index")
    val simSlotIndex: Int)
