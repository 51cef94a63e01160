/*
 * Carries one connection's settings and counters for a list row keyed by SIM slot index, and
 * passes through a Bundle as a Serializable under one fixed key. The diff callback treats items
 * with the same slot as one row and reports a link change as a partial-update payload.
 */
package hu.drareto.smsclient.service.pojo

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import java.io.Serializable

data class ConnectionItemDetails(
    val simSlotIndex: Int,
    val displayName: String,
    val number: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    var link: String?,
    val smsSentCount: Int,
    val smsSendFailedCount: Int,
    val smsReceivedCount: Int,
    val isIncomingSmsForwardingEnabled: Boolean,
    val isSendingSmsWhileRoamingEnabled: Boolean,
    val isClient: Boolean
) : Serializable {
    companion object {
        const val LINK_CHANGED = "link_changed"
        private const val ARG_ITEM_DATA = "connection_item_details_data"

        val diffCallback = object : DiffUtil.ItemCallback<ConnectionItemDetails>() {
            override fun areItemsTheSame(
                oldItem: ConnectionItemDetails, newItem: ConnectionItemDetails
            ): Boolean {
                return oldItem.simSlotIndex == newItem.simSlotIndex
            }

            // Only slot and link are compared, so a change in counters or other fields alone does
            // not refresh a bound row.
            override fun areContentsTheSame(
                oldItem: ConnectionItemDetails, newItem: ConnectionItemDetails
            ): Boolean {
                return oldItem.simSlotIndex == newItem.simSlotIndex && oldItem.link == newItem.link
            }

            override fun getChangePayload(
                oldItem: ConnectionItemDetails, newItem: ConnectionItemDetails
            ): String? {
                // DiffUtil calls this only when areContentsTheSame is false, which here means the
                // links differ, so LINK_CHANGED is what it returns then.
                return if (oldItem.link != newItem.link) LINK_CHANGED else null
            }
        }

        /**
         * Returns null when the key is missing or holds another type, because of the safe cast.
         */
        fun fromBundle(data: Bundle) = data.getSerializable(
            ARG_ITEM_DATA
        ) as? ConnectionItemDetails
    }

    fun toBundle(): Bundle {
        return Bundle().apply {
            putSerializable(ARG_ITEM_DATA, this@ConnectionItemDetails)
        }
    }
}
