/*
 * Replies to a login under the fixed action "login_resp". Its status and errormessage strings
 * report the result.
 */
package hu.drareto.smsclient.service.protocol.transaction.pdu

import com.google.gson.annotations.SerializedName

class PduJsonLoginResp(
        sequence: Int,

        @SerializedName("status")
        val status: String,

        @SerializedName("errormessage")
        val errorMessage: String
) : PduJson(sequence, ACTION) {

    companion object {
        const val ACTION = "login_resp"
    }
}
