package hu.drareto.smsclient.receiver.smsdelivered

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import hu.drareto.smsclient.receiver.manager.StaticBroadcastReceiver
import hu.drareto.smsclient.service.connection.smsserver.database.StoredDataDatabase
import hu.drareto.smsclient.service.http.webhook.WebhookDispatcherHolder
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives delivery reports for sent SMS parts, turns each into an SmsDeliveryReport, forwards it
 * to the webhook dispatcher if one is set, and passes it to subscribers.
 */
class SmsDeliveredBroadcastReceiver : StaticBroadcastReceiver(NAME) {
    /**
     * SupervisorJob keeps one failed report from cancelling the coroutines handling other reports.
     */
    private val scope = CoroutineScope(SupervisorJob())

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine can still
        // read the result code; finish must run exactly once, which the finally block guarantees.
        val pendingResult = goAsync()
        scope.launch(Dispatchers.Default) {
            try {
                receive(context, intent, pendingResult)
            } catch (e: Throwable) {
                OzLog.wtf(logSource, e.message ?: "Error occurred but no message provided.")
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun receive(context: Context, intent: Intent, pendingResult: PendingResult) {
        val simSlotIndex = getSimSlotIndex(intent)
        val transferReferenceId = getMessageId(intent)
        val referenceNumber = getReferenceNumber(intent)
        // The platform sends RESULT_OK with the status report PDU; its TP-Status tells the outcome:
        // below 0x20 delivered, 0x20-0x3F the centre still tries (a final report follows).
        val status = intent.getByteArrayExtra("pdu")?.let { SmsMessage.createFromPdu(it, intent.getStringExtra("format")).status } ?: 0
        if (status in 0x20..0x3F)
            return
        // The result code is read from the pending result because onReceive has already returned
        // by the time this runs.
        val isSuccessfullyDelivered = isSuccessfullyDelivered(pendingResult) && status < 0x20
        // The timestamp is the time of receipt on the device, not a time read from the PDU.
        val deliveryDate = ZonedDateTime.now()
        // A successful delivery always has an empty error message, so later code can test the
        // message with isNotBlank.
        val errorMessage = if (isSuccessfullyDelivered) "" else if (status != 0) "Delivery failed. TP-Status: $status" else getErrorMessage(pendingResult)

        val report = SmsDeliveryReport(
            simSlotIndex,
            transferReferenceId,
            referenceNumber,
            isSuccessfullyDelivered,
            deliveryDate,
            errorMessage
        )

        OzLog.d(logSource) {
            if (report.isSuccessfullyDelivered) {
                "SMS delivery report received on SIM$simSlotIndex. Message ID: $transferReferenceId, Ref: $referenceNumber"
            } else {
                "SMS delivery failed on SIM$simSlotIndex. Message ID: $transferReferenceId, Ref: $referenceNumber, Error: ${report.errorMessage} (${pendingResult.resultCode})"
            }
        }

        // Dispatching is skipped when no dispatcher is registered; subscribers are still notified
        // afterwards.
        WebhookDispatcherHolder.dispatcher?.let { dispatcher ->
            dispatcher.dispatchDeliveryReport(
                originalTransferReferenceId = transferReferenceId,
                deliveryStatus = if (report.isSuccessfullyDelivered) "delivered" else "failed",
                recipient = "",
                subscriptionId = null,
                senderId = null,
                timestamp = report.deliveryDate.toString(),
                statusCode = null,
                errorMessage = if (report.errorMessage.isNotBlank()) report.errorMessage else null
            )
        }

        sendToSubscribers(context, intent, report)
    }

    /**
     * Retrieves the SIM card slot index from the intent.
     *
     * @param intent The intent containing delivery report information.
     * @return The SIM card slot index.
     * @throws IllegalStateException if the SIM card slot index is not successfully retrieved.
     */
    private fun getSimSlotIndex(intent: Intent): Int {
        // -1 is the default when the extra is missing, so any negative value means the slot is
        // unknown.
        val simSlotIndex = intent.getIntExtra(EXTRA_SIM_SLOT_INDEX, -1)
        // Validate that the SIM card slot index was retrieved successfully
        check(simSlotIndex >= 0) {
            "Failed to determine which SIM card the incoming delivery report belongs to."
        }
        return simSlotIndex
    }

    /**
     * Retrieves the message ID from the intent.
     *
     * @param intent The intent containing message information.
     * @return The message ID as a string.
     * @throws IllegalStateException if the message ID is not successfully retrieved or is blank.
     */
    private fun getMessageId(intent: Intent): String {
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
        // A missing extra and an empty or whitespace-only ID are both rejected.
        check(!messageId.isNullOrBlank()) {
            "Failed to determine which SMS the incoming delivery report belongs to."
        }
        return messageId
    }

    /**
     * Retrieves the reference number from the intent.
     *
     * @param intent The intent containing reference information.
     * @return The reference number.
     * @throws IllegalStateException if the reference number is not successfully retrieved.
     */
    private fun getReferenceNumber(intent: Intent): Int {
        // Zero is a valid reference number; only the missing-extra default of -1 is rejected.
        val referenceNumber = intent.getIntExtra(EXTRA_REFERENCE_NUMBER, -1)
        check(referenceNumber >= 0) {
            "Failed to determine which part of the SMS the incoming delivery report belongs to."
        }
        return referenceNumber
    }

    /**
     * Checks if the delivery report indicates a successful delivery.
     *
     * @param pendingResult The pending result containing delivery status information.
     * @return `true` if the delivery was successful, `false` otherwise.
     */
    private fun isSuccessfullyDelivered(pendingResult: PendingResult): Boolean {
        return pendingResult.resultCode == Activity.RESULT_OK
    }

    /**
     * Retrieves the PDU data from the intent.
     *
     * @param intent The intent containing PDU data.
     * @return The PDU data as a byte array.
     * @throws IllegalStateException if the PDU data is not successfully retrieved.
     */
    private fun getPdu(intent: Intent): ByteArray {
        return intent.getByteArrayExtra("pdu")
            ?: throw IllegalStateException("Failed to get the raw PDU from delivery report intent.")
    }

    /**
     * Retrieves the delivery date from the PDU data.
     *
     * @param pdu The PDU data containing delivery information.
     * @return The delivery date as a [LocalDateTime].
     */
    private fun getDeliveryDate(pdu: ByteArray): LocalDateTime {
        // The PDU is decoded using the 3GPP (GSM) format.
        val smsMessage = SmsMessage.createFromPdu(pdu, "3gpp")
        val utcZoneId = ZoneId.of("UTC")
        // The result is a UTC wall-clock time with no zone attached.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(smsMessage.timestampMillis), utcZoneId)
    }

    /**
     * Retrieves an error message based on the pending result code.
     *
     * @param pendingResult The pending result containing error information.
     * @return The error message as a string.
     */
    private fun getErrorMessage(pendingResult: PendingResult): String {
        return when (pendingResult.resultCode) {
            // Every code except RESULT_OK and RESULT_CANCELED goes into the generic message, with
            // the raw code included.
            Activity.RESULT_CANCELED -> "Delivery canceled."
            else -> "Unknown error occurred. Result code: ${pendingResult.resultCode}"
        }
    }

    /**
     * Each SIM slot has its own database, named "sim" plus the slot index, for example "sim1" for
     * slot 1; data must be an SmsDeliveryReport or the cast throws.
     */
    override fun saveToDatabase(context: Context, intent: Intent, data: Any) {
        val simSlotIndex = getSimSlotIndex(intent)
        StoredDataDatabase.getDatabase(context, "sim$simSlotIndex")
            .deliveryReportDao()
            .insert(data as SmsDeliveryReport)
    }

    companion object {
        const val NAME = "SmsDelivered"
        /**
         * Gives log lines the tag "BR[SmsDelivered]".
         */
        val logSource = OzLogSource.getOrCreate("BR[$NAME]")
        const val EXTRA_SIM_SLOT_INDEX = "simSlotIndex"
        const val EXTRA_MESSAGE_ID = "messageId"
        const val EXTRA_REFERENCE_NUMBER = "referenceNumber"
    }
}
