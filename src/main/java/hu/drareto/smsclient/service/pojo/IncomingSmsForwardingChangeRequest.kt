/*
 * Carries a SIM slot index and an on/off flag through a Bundle, stored whole under one private
 * key; fromBundle's safe cast returns null for a missing or mismatched entry.
 */
package hu.drareto.smsclient.service.pojo

import android.os.Bundle
import java.io.Serializable

data class IncomingSmsForwardingChangeRequest(
    val simSlotIndex: Int,
    val isEnabled: Boolean
) : Serializable {
    companion object {
        private const val ARG_ITEM_DATA = "incoming_sms_forwarding_change_request_data"

        fun fromBundle(data: Bundle) = data.getSerializable(ARG_ITEM_DATA) as? IncomingSmsForwardingChangeRequest
    }

    fun toBundle(): Bundle {
        return Bundle().apply {
            putSerializable(ARG_ITEM_DATA, this@IncomingSmsForwardingChangeRequest)
        }
    }
}
