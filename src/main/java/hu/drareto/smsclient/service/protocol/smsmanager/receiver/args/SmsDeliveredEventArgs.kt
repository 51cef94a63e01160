/*
 * Read-only holder pairing a transfer reference and reference number with whether delivery
 * succeeded, when it happened and any error text.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.receiver.args

import java.time.LocalDateTime

class SmsDeliveredEventArgs(
    val transferReferenceId: String,
    val referenceNumber: Int,
    val isSuccessfullyDelivered: Boolean,
    val deliveryDate: LocalDateTime,
    val errorMessage: String
)
