/*
 * Answers a delivery report under the fixed action "deliveryreport_resp". It refers to the
 * reported message by messageId, and status and errormessage carry the outcome.
 */
package hu.drareto.smsclient.service.protocol.transaction.pdu

import com.google.gson.annotations.SerializedName

class PduJsonDeliveryReportResp(
        sequence: Int,

        @SerializedName("messageid")
        val messageId: String,

        @SerializedName("status")
        val status: String,

        @SerializedName("errormessage")
        val errorMessage: String
) : PduJson(sequence, ACTION) {

    companion object {
        const val ACTION = "deliveryreport_resp"
    }
}
