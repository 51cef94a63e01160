/*
 * Bundles a SIM slot with the host, port, username and password of a server connection as one
 * Serializable; fromBundle reads it back or returns null if absent.
 */
package hu.drareto.smsclient.service.pojo

import android.os.Bundle
import java.io.Serializable

data class StartClientRequest(
    val simSlotIndex: Int,
    val host: String,
    val port: Int,
    val username: String,
    val password: String
) : Serializable {
    companion object {
        private const val ARG_ITEM_DATA = "start_client_request_data"

        fun fromBundle(data: Bundle) = data.getSerializable(ARG_ITEM_DATA) as? StartClientRequest
    }

    fun toBundle(): Bundle {
        return Bundle().apply {
            putSerializable(ARG_ITEM_DATA, this@StartClientRequest)
        }
    }
}
