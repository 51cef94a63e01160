/*
 * Carries only a SIM slot index through a Bundle under its own key; fromBundle returns null when
 * that key is missing or mismatched.
 */
package hu.drareto.smsclient.service.pojo

import android.os.Bundle
import java.io.Serializable

data class StartServerRequest(
    val simSlotIndex: Int
) : Serializable {
    companion object {
        private const val ARG_ITEM_DATA = "start_server_request_data"

        fun fromBundle(data: Bundle) = data.getSerializable(ARG_ITEM_DATA) as? StartServerRequest
    }

    fun toBundle(): Bundle {
        return Bundle().apply {
            putSerializable(ARG_ITEM_DATA, this@StartServerRequest)
        }
    }
}
