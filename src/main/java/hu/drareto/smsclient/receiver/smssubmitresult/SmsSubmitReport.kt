package hu.drareto.smsclient.receiver.smssubmitresult

import java.io.Serializable

/**
 * Serializable data class; equality compares all five fields.
 */
data class SmsSubmitReport(val simSlotIndex: Int, val transferReferenceId: String,
    val referenceNumber: Int, val isSuccessfullySent: Boolean, val errorMessage: String): Serializable
