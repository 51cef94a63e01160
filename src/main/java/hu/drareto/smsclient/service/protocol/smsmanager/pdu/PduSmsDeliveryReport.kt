/*
 * Carries the result of delivering a message: a two-value status, a status message, and submit and
 * delivery times, tied to the reference and addresses held in PduSms, with a one-line text
 * summary.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.pdu

import java.time.ZonedDateTime

class PduSmsDeliveryReport(
    transferReferenceId : String,
    originatorAddress : String,
    recipientAddress : String,
    val status : DeliveryStatus,
    val statusMessage : String,
    val submitDate : ZonedDateTime,
    val deliveryDate : ZonedDateTime
)
    : PduSms(transferReferenceId, originatorAddress, recipientAddress)
{
    /**
     * Holds only two outcomes, so any other state has to be mapped onto Success or Failed by
     * whoever builds the report.
     */
    enum class DeliveryStatus
    {
        Success,
        Failed
    }

    override fun toString(): String
    {
        val statusStr = "; Status: ${status}"
        val referenceIdStr = "; Reference: ${transferReferenceId}"
        val originatorStr = "; Originator: ${originatorAddress}"
        val recipientStr = "; Recipient: ${recipientAddress}"
        val messageStr = "; Message: ${statusMessage}"

        // The two timestamps are left out of this text, and the status prints as its enum name,
        // such as Success.
        return "Delivery report" + statusStr + referenceIdStr + originatorStr + recipientStr + messageStr
    }
}
