/*
 * Reports whether submitting a message succeeded, with an explanatory message, tied to the
 * reference and addresses held in PduSms, and renders the result as one labelled line.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.pdu

class PduSmsSubmitReport(
    transferReferenceId : String,
    originatorAddress : String,
    recipientAddress : String,
    val status : SubmitStatus,
    val statusMessage : String
)
    : PduSms(transferReferenceId, originatorAddress, recipientAddress)
{
    /**
     * Holds only two outcomes, so any other state has to be mapped onto Success or Failed.
     */
    enum class SubmitStatus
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

        // The status prints as its enum name, so a failure reads "Submit report; Status: Failed;
        // Reference: r1; …", followed by the addresses and the message.
        return "Submit report" + statusStr + referenceIdStr + originatorStr + recipientStr + messageStr
    }
}
