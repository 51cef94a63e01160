/*
 * Holds an incoming SMS text payload alongside the reference and the two addresses kept by PduSms,
 * and formats all four as one labelled line.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.pdu

class PduSmsDeliver(
    transferReferenceId : String,
    originatorAddress : String,
    recipientAddress : String,
    val payload : String)
    : PduSms(transferReferenceId, originatorAddress, recipientAddress)
{
    override fun toString(): String
    {
        val referenceIdStr = "; Reference: ${transferReferenceId}"
        val originatorStr = "; Originator: ${originatorAddress}"
        val recipientStr = "; Recipient: ${recipientAddress}"
        val payloadStr = "; Payload: ${payload}"

        // Each part begins with "; ", giving for example "SMS Deliver; Reference: r1; Originator:
        // a; Recipient: b; Payload: hi".
        return "SMS Deliver" + referenceIdStr + originatorStr + recipientStr + payloadStr
    }
}
