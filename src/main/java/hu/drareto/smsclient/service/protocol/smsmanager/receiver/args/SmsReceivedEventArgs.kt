/*
 * Read-only holder of a received message's transfer reference, originator address and text
 * payload.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.receiver.args

class SmsReceivedEventArgs(
    val transferReferenceId: String,
    val originatorAddress: String,
    val payload: String
)
