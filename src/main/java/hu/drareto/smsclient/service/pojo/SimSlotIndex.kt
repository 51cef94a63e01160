/*
 * Wraps a single SIM slot index so it can travel in a Bundle; fromBundle returns null unless the
 * key holds this type.
 */
package hu.drareto.smsclient.service.pojo

import android.os.Bundle
import java.io.Serializable

data class SimSlotIndex(
    val simSlotIndex: Int
) : Serializable {
    companion object {
        private const val ARG_ITEM_DATA = "sim_slot_index_data"

        fun fromBundle(data: Bundle) = data.getSerializable(ARG_ITEM_DATA) as? SimSlotIndex
    }

    fun toBundle(): Bundle {
        return Bundle().apply {
            putSerializable(ARG_ITEM_DATA, this@SimSlotIndex)
        }
    }
}
