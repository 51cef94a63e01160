/*
 * Decodes a Pdu's bytes as text in the given charset; other values use toString.
 */
package hu.drareto.smsclient.service.log.formatter

import hu.drareto.smsclient.service.pdu.Pdu
import java.nio.charset.Charset

open class OzLogFormatterPlainText(private val charset: Charset) : OzLogFormatter() {
    override fun format(pdu: Any): String {
        if (pdu !is Pdu)
            return super.format(pdu)

        return bytesToString(pdu.getBytes())
    }

    /**
     * The etx subclass uses this for every segment; malformed bytes become replacement characters
     * rather than throwing.
     */
    protected fun bytesToString(bytes: ByteArray): String {
        return String(bytes, charset)
    }
}
