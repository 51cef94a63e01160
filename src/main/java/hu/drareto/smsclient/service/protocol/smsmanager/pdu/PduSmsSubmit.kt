/*
 * Describes an outgoing SMS: a payload and optional tags on top of the reference and addresses
 * held in PduSms, plus a labelled one-line rendering.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.pdu

class PduSmsSubmit(
    transferReferenceId : String,
    originatorAddress : String,
    recipientAddress : String,
    val payload : String,
    val tags : String = "")
    : PduSms(transferReferenceId, originatorAddress, recipientAddress)
{
    override fun toString(): String
    {
        val referenceIdStr = "; Reference: ${transferReferenceId}"
        val originatorStr = "; Originator: ${originatorAddress}"
        val recipientStr = "; Recipient: ${recipientAddress}"
        val payloadStr = "; Payload: ${payload}"

        // Tags are not part of this text, so two submits that differ only in tags print the same.
        return "SMS Submit" + referenceIdStr + originatorStr + recipientStr + payloadStr
    }
}
