/*
 * Carries a delivery report for one message over the JSON protocol, under the fixed action
 * "deliveryreport". Gson maps each constructor property to the lower-case key in its annotation,
 * and both timestamps are plain Long values.
 */
package hu.drareto.smsclient.service.protocol.transaction.pdu

import com.google.gson.annotations.SerializedName

class PduJsonDeliveryReport(
        sequence: Int,

        @SerializedName("messageid")
        val messageId: String,

        @SerializedName("submitdatetimestamp")
        val submitDateTimestamp: Long,

        @SerializedName("deliverydatetimestamp")
        val deliveryDateTimestamp: Long,

        @SerializedName("originator")
        val originator: String,

        @SerializedName("recipient")
        val recipient: String,

        @SerializedName("status")
        val status: String,

        @SerializedName("errormessage")
        val errorMessage: String
) : PduJson(sequence, ACTION) {

    companion object {
        const val ACTION = "deliveryreport"
    }
}
