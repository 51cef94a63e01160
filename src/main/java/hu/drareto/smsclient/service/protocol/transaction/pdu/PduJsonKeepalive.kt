/*
 * Keepalive PDU: just a sequence number under the action "keepalive".
 */
package hu.drareto.smsclient.service.protocol.transaction.pdu

class PduJsonKeepalive(
        sequence: Int
) : PduJson(sequence, ACTION) {

    companion object {
        const val ACTION = "keepalive"
    }
}
