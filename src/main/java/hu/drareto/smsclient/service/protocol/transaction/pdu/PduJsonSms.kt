/*
 * Carries one SMS under the fixed action "sms". Its messageId is the same key that the sms_resp
 * and deliveryreport PDUs carry, and tags travels as a single string.
 */
package hu.drareto.smsclient.service.protocol.transaction.pdu

import com.google.gson.annotations.SerializedName

class PduJsonSms(
        sequence: Int,

        @SerializedName("messageid")
        val messageId: String,

        @SerializedName("originator")
        val originator: String,

        @SerializedName("recipient")
        val recipient: String,

        @SerializedName("payload")
        val payload: String,

        @SerializedName("tags")
        val tags: String
) : PduJson(sequence, ACTION) {

    companion object {
        const val ACTION = "sms"
    }
}
