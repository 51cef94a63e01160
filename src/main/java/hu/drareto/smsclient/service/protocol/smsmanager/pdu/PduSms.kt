package hu.drareto.smsclient.service.protocol.smsmanager.pdu

/**
 * Base of the PDUs exchanged with the SMS manager; transferReferenceId ties a submit to its reports.
 */
abstract class PduSms(
    val transferReferenceId : String,
    val originatorAddress : String,
    val recipientAddress : String
)
