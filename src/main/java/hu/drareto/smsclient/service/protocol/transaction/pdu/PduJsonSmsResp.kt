/*
 * Acknowledges an SMS PDU under the fixed action "sms_resp". It refers to that PDU by messageId,
 * and status and errormessage describe the result.
 */
package hu.drareto.smsclient.service.protocol.transaction.pdu

import com.google.gson.annotations.SerializedName

class PduJsonSmsResp(
        sequence: Int,

        @SerializedName("messageid")
        val messageId: String,

        @SerializedName("status")
        val status: String,

        @SerializedName("errormessage")
        val errorMessage: String
) : PduJson(sequence, ACTION) {

    companion object {
        const val ACTION = "sms_resp"
    }
}
