package hu.drareto.smsclient.receiver.smsdelivered

import java.io.Serializable
import java.time.ZonedDateTime

/**
 * Serializable so a report can be passed as a serialized value; deliveryDate holds the device time
 * of receipt.
 */
data class SmsDeliveryReport(
    val simSlotIndex: Int,
    val transferReferenceId: String,
    val referenceNumber: Int,
    val isSuccessfullyDelivered: Boolean,
    val deliveryDate: ZonedDateTime,
    val errorMessage: String
) : Serializable
