/*
 * Logs a Pdu as lowercase hex, two digits per byte with no separator.
 */
package hu.drareto.smsclient.service.log.formatter

import hu.drareto.smsclient.service.pdu.Pdu

class OzLogFormatterHexBytes : OzLogFormatter() {

    override fun format(pdu: Any): String {
        if (pdu !is Pdu)
            return super.format(pdu)

        return pdu.getBytes().joinToString(separator = "") {
            // For a negative Byte, Java's formatter prints two digits, so -1 gives "ff".
            String.format("%02x", it)
        }
    }
}
