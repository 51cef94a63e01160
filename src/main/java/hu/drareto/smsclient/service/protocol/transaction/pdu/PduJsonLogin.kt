/*
 * Builds the login request under the fixed action "login". It carries credentials, the system name
 * and the connection identity, and the optional device text is filled in separately.
 */
package hu.drareto.smsclient.service.protocol.transaction.pdu

import com.google.gson.annotations.SerializedName

class PduJsonLogin(
        sequence: Int,

        @SerializedName("username")
        val username: String,

        @SerializedName("password")
        val password: String,

        @SerializedName("system")
        val system: String,

        @SerializedName("connectionname")
        val connectionName: String,

        @SerializedName("connectionid")
        val connectionId: String
) : PduJson(sequence, ACTION) {

    /**
     * Stays null unless loadDeviceDescription runs before serialising; Gson omits null fields from
     * its output by default.
     */
    @SerializedName("device")
    var device: String? = null

    /**
     * Describes the phone (maker, model, Android version) for the peer.
     */
    fun loadDeviceDescription() {
        device = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE}"
    }

    companion object {
        const val ACTION = "login"
    }
}
