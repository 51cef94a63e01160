/*
 * Groups a transferred PDU, its protocol, and optional message text and ID.
 */
package hu.drareto.smsclient.service.protocol

data class PduTransferEventArgs(
    val pdu: Any,
    val protocol: Protocol,
    val transferMessage: String? = null,
    val transferMessageId: String? = null
)
