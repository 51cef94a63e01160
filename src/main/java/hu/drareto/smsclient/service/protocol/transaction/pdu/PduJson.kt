package hu.drareto.smsclient.service.protocol.transaction.pdu

import com.google.gson.annotations.SerializedName

/**
 * Base type for json pdus.
 */
abstract class PduJson(
        /**
         * Sequence number of the PDU.
         */
        @SerializedName("sequence")
        val sequence: Int,

        /**
         * Action of the PDU.
         */
        @SerializedName("action")
        val action: String
) {
    /**
     * Custom object associated with the object.
     */
    @Transient
    var tag: Any? = null
}
