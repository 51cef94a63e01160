/*
 * Renders any logged object as a string through its toString; subclasses override format.
 */
package hu.drareto.smsclient.service.log.formatter

open class OzLogFormatter {
    open fun format(pdu: Any): String {
        return pdu.toString()
    }
}
