package hu.drareto.smsclient.service

import android.os.Bundle

import androidx.recyclerview.widget.DiffUtil

import java.io.Serializable

/**
 * Contains connection settings to protocol clients and their corresponding SIM card details to be
 * displayed to the user.
 */
data class ConnectionItemDetails(
    /**
     * Index of the SIM slot the ConnectionItem holds the data for.
     */
    val simSlotIndex: Int,

    /**
     * Name of the SIM card.
     */
    val displayName: String,

    /**
     * Phone number of the SIM card.
     */
    val number: String,

    /**
     * Server host of the associated connection.
     */
    val host: String,

    /**
     * Server port of the associated connection.
     */
    val port: Int,

    /**
     * Credential for associated connection to authenticate on the server.
     */
    val username: String,

    /**
     * Credential for associated connection to authenticate on the server.
     */
    val password: String,

    /**
     * Connection string of the associated connection.
     */
    val link: String?
) : Serializable {

    companion object {
        /**
         * The arguments key used for passing [ConnectionItemDetails] data using a [Bundle] object.
         */
        private const val ARG_ITEM_DATA = "connection_item_details_data"

        /**
         * DiffUtil comparison payload. Indicates the [link] field has changed in the item.
         */
        const val LINK_CHANGED = "link_changed"

        /**
         * Tries to create a [ConnectionItemDetails] object from the [Bundle].
         *
         * @param[data] A bundle into which a serializable [ConnectionItemDetails] object has
         * been put using [ConnectionItemDetails.toBundle].
         *
         * @return The [ConnectionItemDetails] component if it exists.
         */
        fun fromBundle(data: Bundle): ConnectionItemDetails? {
            // getSerializable gives null when the key is absent, and the type check also turns a
            // value of another type into null instead of a cast exception.
            val value = data.getSerializable(ARG_ITEM_DATA)
            if (value is ConnectionItemDetails) {
                return value
            }
            return null
        }

        /**
         * Compares the items and their contents to optimize item adding using a diffUtil instance.
         */
        val diffCallback = object : DiffUtil.ItemCallback<ConnectionItemDetails>() {
            // If the data is represented with the same simSlotIndex, then we can say the items are equal.
            override fun areItemsTheSame(oldItem: ConnectionItemDetails, newItem: ConnectionItemDetails): Boolean {
                // Identity is the SIM slot alone, so a new host, port or credentials on the same
                // slot still count as the same row.
                return oldItem.simSlotIndex == newItem.simSlotIndex
            }

            // Only the slot index and the link field are compared.
            override fun areContentsTheSame(oldItem: ConnectionItemDetails, newItem: ConnectionItemDetails): Boolean {
                // Only the link decides content equality, so a change to name, number, host, port,
                // username or password alone does not rebind the row.
                return oldItem.simSlotIndex == newItem.simSlotIndex
                        && oldItem.link == newItem.link
            }

            // Returns a payload when the link has changed, so that only the link gets bound.
            override fun getChangePayload(oldItem: ConnectionItemDetails, newItem: ConnectionItemDetails): String? {
                // DiffUtil asks for a payload only when the items are the same but the contents
                // differ. With an equal slot, that means the link changed, so LINK_CHANGED is what
                // gets returned in practice.
                return if (oldItem.link != newItem.link) LINK_CHANGED else null
            }
        }
    }

    /**
     * Converts this object to a bundle instance.
     *
     * @return The bundle containing this instance.
     */
    fun toBundle(): Bundle {
        val bundle = Bundle()

        // The whole object is stored under the single key that fromBundle reads back.
        bundle.putSerializable(ARG_ITEM_DATA, this)

        return bundle
    }
}
