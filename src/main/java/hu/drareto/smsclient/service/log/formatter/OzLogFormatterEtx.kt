/*
 * Decodes a Pdu's bytes as text, writing each etx byte as the marker <etx>; values that are not a
 * Pdu fall back to toString.
 */
package hu.drareto.smsclient.service.log.formatter

import hu.drareto.smsclient.service.pdu.Pdu
import java.nio.charset.Charset

class OzLogFormatterEtx(private val etx: Byte, charset: Charset) : OzLogFormatterPlainText(charset) {
    override fun format(pdu: Any): String {
        if (pdu !is Pdu)
            return super.format(pdu)

        var result = StringBuilder()
        var tail = pdu.getBytes().clone()

        // Each pass decodes the bytes before the first etx and keeps the rest, so bytes A,etx,B
        // give "A<etx>B".
        while(true) {
            val idx = tail.indexOf(etx)

            if(idx < 0)
                break;

            val head = tail.copyOfRange(0, idx)
            tail = tail.copyOfRange(idx+1, tail.size)
            val part = bytesToString(head) + "<etx>"

            result.append(part)
        }

        // Whatever follows the last etx, or the whole array when none occurs.
        result.append(bytesToString(tail))

        return result.toString()
    }
}
