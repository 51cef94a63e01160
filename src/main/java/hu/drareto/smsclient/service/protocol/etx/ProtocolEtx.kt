/*
 * Adds and strips a one-byte terminator around PDUs passed between the layer above and the layer
 * below. On sending, a copy of the PDU with the terminator appended goes down, and it keeps a
 * reference to the caller's PDU. The submit and delivery callbacks use that reference to report
 * back against the original object. Received bytes pile up in a buffer, which is split at each
 * terminator, and each frame goes up through dataReceived. A trailing partial frame waits in the
 * buffer until more bytes arrive, and disconnecting discards it.
 */
package hu.drareto.smsclient.service.protocol.etx

import hu.drareto.smsclient.service.log.formatter.OzLogFormatterEtx
import hu.drareto.smsclient.service.pdu.Pdu
import hu.drareto.smsclient.service.protocol.PduReceivedProcessResult
import hu.drareto.smsclient.service.protocol.ProcessResult
import hu.drareto.smsclient.service.protocol.Protocol

class ProtocolEtx(private val etx: Byte) : Protocol("ETX") {

    private var buffer = byteArrayOf()

    override val logFormatter = OzLogFormatterEtx(etx, Charsets.UTF_8)

    override suspend fun performSendData(data: Any): ProcessResult {
        val originalPdu = data as Pdu
        // copyOf pads the new last slot with zero, and the next line overwrites it, so a
        // three-byte PDU becomes four bytes ending in etx.
        val bytes = originalPdu.bytes.copyOf(originalPdu.bytes.size + 1)
        bytes[bytes.size - 1] = etx
        val newPdu = Pdu(bytes)
        // The callOn* overrides below unwrap this tag with !!, so they only accept PDUs produced
        // here.
        newPdu.tag = originalPdu
        return sendDataToLayerBelow(newPdu)
    }

    override suspend fun processDataReceivedFromLayerBelow(data: Any): PduReceivedProcessResult {
        val bytes = (data as Pdu).bytes
        // Appending instead of replacing lets a frame that arrives across several reads be joined
        // before it is split.
        val newBuffer = buffer.copyOf(buffer.size + bytes.size)
        bytes.copyInto(newBuffer, buffer.size)
        buffer = newBuffer
        passToUpperLayer()
        return PduReceivedProcessResult.DoNothing
    }

    private suspend fun passToUpperLayer() {
        do {
            val again = processInputBuffer()
        } while (again)
    }

    // Takes one ETX-terminated frame off the buffer; returns whether the buffer should be scanned again.
    private suspend fun processInputBuffer(): Boolean {
        val index = buffer.indexOf(etx)
        if (index < 0) return false
        // A leading terminator, as from two in a row, yields an empty frame, which is dropped
        // without calling dataReceived.
        if (index == 0) {
            buffer = buffer.copyOfRange(1, buffer.size)
            return true
        }
        // With buffer [a, b, etx, c], this passes up [a, b] and leaves [c] for a later read.
        val pdu = Pdu(buffer.copyOfRange(0, index))
        buffer = buffer.copyOfRange(index + 1, buffer.size)
        dataReceived(pdu)
        return true
    }

    override suspend fun performDisconnect() {
        // Clearing keeps a partial frame from being glued onto data from a later connection.
        buffer = byteArrayOf()
    }

    override fun callOnSubmitSuccessful(pdu: Any, transferReferenceId: String) {
        super.callOnSubmitSuccessful((pdu as Pdu).tag!!, transferReferenceId)
    }

    override fun callOnSubmitFailed(pdu: Any, errorMessage: String) {
        super.callOnSubmitFailed((pdu as Pdu).tag!!, errorMessage)
    }

    override fun callOnDeliverySuccessful(pdu: Any) {
        super.callOnDeliverySuccessful((pdu as Pdu).tag!!)
    }

    override fun callOnDeliveryFailed(pdu: Any, errorMessage: String) {
        super.callOnDeliveryFailed((pdu as Pdu).tag!!, errorMessage)
    }

    override fun isSupportedDataTypeFromAbove(data: Any) = data is Pdu

    override fun isSupportedDataTypeFromBelow(data: Any) = data is Pdu

}
