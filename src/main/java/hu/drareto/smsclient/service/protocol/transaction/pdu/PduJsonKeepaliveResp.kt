/*
 * The keepalive answer PDU: a sequence number under action "keepalive_resp".
 */
package hu.drareto.smsclient.service.protocol.transaction.pdu

class PduJsonKeepaliveResp(
        sequence: Int
) : PduJson(sequence, ACTION) {

    companion object {
        const val ACTION = "keepalive_resp"
    }
}
