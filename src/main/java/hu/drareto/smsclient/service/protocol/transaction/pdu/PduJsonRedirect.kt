package hu.drareto.smsclient.service.protocol.transaction.pdu

import com.google.gson.annotations.SerializedName

/**
 * Redirect PDU: the peer sends the client to another server. Type "permanent" is kept as the new config.
 */
class PduJsonRedirect(
        sequence: Int,

        @SerializedName("host")
        val host: String,

        @SerializedName("port")
        val port: Int,

        @SerializedName("username")
        val username: String,

        @SerializedName("password")
        val password: String,

        @SerializedName("type")
        val type: String
) : PduJson(sequence, ACTION) {

    companion object {
        const val ACTION = "redirect"
    }
}
