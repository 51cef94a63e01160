package hu.drareto.smsclient.service.pdu

/**
 * UTF-8 text PDU; toString gives the text.
 */
class PduString(bytes: ByteArray) : Pdu(bytes) {

    override fun toString(): String {
        return bytes.toString(Charsets.UTF_8)
    }
}
