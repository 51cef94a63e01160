/*
 * Shows one card per SIM connection in a RecyclerView list and passes the card's switches and
 * clicks back through an OnItemClickListener. ListAdapter compares items with
 * ConnectionItemDetails.diffCallback, and the change payloads it reports pick between a full
 * rebind and a link-only update. A full bind fills every text field and reattaches each listener
 * to the current item. A link-only bind rewrites just the link text and keeps the listeners and
 * holder.item from the last full bind.
 */
package hu.drareto.smsclient.fragments.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import hu.drareto.smsclient.databinding.ListItemConnectionDetailsBinding
import hu.drareto.smsclient.service.pojo.ConnectionItemDetails

class ConnectionDetailsItemAdapter(private val listener: OnItemClickListener) : ListAdapter<ConnectionItemDetails, ConnectionDetailsItemViewHolder>(ConnectionItemDetails.diffCallback) {

    /**
     * The row's controls, forwarded to the SMS service by the fragment.
     */
    interface OnItemClickListener {
        fun incomingSmsForwardingEnabled(simSlotIndex: Int, isEnabled: Boolean)
        fun allowSmsWhileRoaming(simSlotIndex: Int, isEnabled: Boolean)
        fun scanQrCode(item: ConnectionItemDetails)
        fun clearQrCode(simSlotIndex: Int)
        fun reconnectOnLinkClick(simSlotIndex: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConnectionDetailsItemViewHolder {
        val binding = ListItemConnectionDetailsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ConnectionDetailsItemViewHolder(binding)
    }

    /**
     * Passing an empty payload list sends this path through the full rebind below.
     */
    override fun onBindViewHolder(holder: ConnectionDetailsItemViewHolder, position: Int) {
        onBindViewHolder(holder, position, ArrayList())
    }

    override fun onBindViewHolder(holder: ConnectionDetailsItemViewHolder, position: Int, payloads: MutableList<Any>) {
        val itemDetails = getItem(position)

        // An empty payload list means a full rebind. LINK_CHANGED alone updates only the link
        // text, and any other payload forces a full rebind.
        var allChanged = payloads.isEmpty()
        if (payloads.isNotEmpty()) {
            for (payload in payloads)
            {
                when (payload)
                {
                    // Each payload is checked on its own, so a list holding LINK_CHANGED and
                    // another value sets the link here and then rebinds everything anyway.
                    ConnectionItemDetails.LINK_CHANGED -> holder.link.text = if (itemDetails.link != null) "Link: connected from ${itemDetails.link}" else "Link: not connected"
                    else -> allChanged = true
                }
            }
        }

        if (allChanged)
        {
            // Set only on a full rebind, so after link-only updates it still holds the details
            // from the last full bind.
            holder.item = itemDetails

            holder.apply {
                simSlotIndex.text = getSimSlotIndexText(itemDetails)
                host.text = "Host: ${itemDetails.host}"
                port.text = "Port: ${itemDetails.port}"
                username.text = "User: ${itemDetails.username}"
                password.text = "Pass: ${itemDetails.password}"
                link.text = if (itemDetails.link != null) "Link: connected from ${itemDetails.link}" else "Link: not connected"
                sms.text = "SMS sent: ${itemDetails.smsSentCount}, failed: ${itemDetails.smsSendFailedCount}, received: ${itemDetails.smsReceivedCount}"
                // Listeners are cleared before the state is set, so binding does not send a change.
                incomingSmsForwardingEnabled.setOnCheckedChangeListener(null)
                incomingSmsForwardingEnabled.isChecked = itemDetails.isIncomingSmsForwardingEnabled
                incomingSmsForwardingEnabled.setOnCheckedChangeListener { _, isChecked -> listener.incomingSmsForwardingEnabled(itemDetails.simSlotIndex, isChecked) }
                allowSmsWhileRoaming.setOnCheckedChangeListener(null)
                allowSmsWhileRoaming.isChecked = itemDetails.isSendingSmsWhileRoamingEnabled
                allowSmsWhileRoaming.setOnCheckedChangeListener { _, isChecked -> listener.allowSmsWhileRoaming(itemDetails.simSlotIndex, isChecked) }
                // The lambdas capture itemDetails from this full bind. scanQrCode therefore
                // receives that snapshot, and later link-only binds do not replace it.
                clickLabelQR.setOnClickListener { listener.scanQrCode(itemDetails) }
                // The clear button is shown only when isClient is true, but its click listener is
                // attached in both cases.
                clearQRCode.visibility = if (itemDetails.isClient) View.VISIBLE else View.GONE
                clearQRCode.setOnClickListener { listener.clearQrCode(itemDetails.simSlotIndex) }
                // Clicking the link text asks for a reconnect for this slot, whatever the current
                // link state is.
                link.setOnClickListener { listener.reconnectOnLinkClick(itemDetails.simSlotIndex) }
            }
        }
    }

    /**
     * For example, slot 1, displayName "Work" and number "555" give "SIM1 - Work (555)". A blank
     * or whitespace-only number gives just "SIM1 - Work".
     */
    private fun getSimSlotIndexText(details: ConnectionItemDetails) : String {
        var text =  "SIM${details.simSlotIndex} - ${details.displayName}"
        if (details.number.isNotBlank())
        {
            text += " (${details.number})"
        }
        return text
    }
}
