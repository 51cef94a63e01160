/*
 * Read-only holder pairing a transfer reference and reference number with whether sending
 * succeeded and any error text.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.receiver.args

class SmsSubmitResultEventArgs(
    val transferReferenceId: String,
    val referenceNumber: Int,
    val isSuccessfullySent: Boolean,
    val errorMessage: String
)
