/*
 * Holds one connection card's views, taken once from its view binding, so the adapter can bind
 * without looking views up again.
 */
package hu.drareto.smsclient.fragments.adapters

import androidx.recyclerview.widget.RecyclerView
import hu.drareto.smsclient.databinding.ListItemConnectionDetailsBinding
import hu.drareto.smsclient.service.pojo.ConnectionItemDetails

class ConnectionDetailsItemViewHolder(binding: ListItemConnectionDetailsBinding): RecyclerView.ViewHolder(binding.root) {
    /**
     * Holds the details from the last full bind and stays null until the first one.
     */
    var item: ConnectionItemDetails? = null

    val simSlotIndex = binding.simSlotIndex
    val host = binding.host
    val port= binding.port
    val username = binding.username
    val password = binding.password
    val link = binding.link
    val sms = binding.sms
    val incomingSmsForwardingEnabled = binding.incomingSmsForwardingEnabled
    val allowSmsWhileRoaming = binding.allowSmsWhileRoaming
    val clickLabelQR = binding.clickLabelQR
    val clearQRCode = binding.clearQRCode
}
