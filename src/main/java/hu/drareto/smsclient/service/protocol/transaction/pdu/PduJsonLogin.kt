package hu.drareto.smsclient.service.protocol.transaction.pdu

import com.google.gson.annotations.SerializedName

/**
 * Login PDU. The action is always "login", and the password is serialized as given.
 */
class PduJsonLogin(
        sequence: UShort,

        @SerializedName("username")
        val username: String,

        @SerializedName("password")
        val password: String,

        @SerializedName("system")
        val system: String
) : PduJson(sequence, ACTION) {

    companion object {
        const val ACTION = "login"
    }
}
