package hu.drareto.smsclient.service.protocol.smsmanager.receiver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage

import hu.drareto.smsclient.service.SimCard
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.protocol.smsmanager.receiver.args.SmsDeliveredEventArgs
import hu.drareto.smsclient.utils.EventAsync

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives SMS delivery report broadcasts.
 *
 * @param[simCard] The SIM card this BR instance associated with.
 */
class SmsDeliveredBroadcastReceiver(private val simCard: SimCard) : BroadcastReceiver() {

    companion object {
        const val SMS_DELIVERED_ACTION = "hu.drareto.smsclient.intents.SMS_DELIVERED"

        /**
         * Index of the SIM slot of the delivered SMS
         */
        const val EXTRA_SIM_SLOT_INDEX = "simSlotIndex"

        /**
         * Unique identifier for the pending SMS message.
         */
        const val EXTRA_MESSAGE_ID = "messageId"

        /**
         * Reference number of the pending message.
         */
        const val EXTRA_REFERENCE_NUMBER = "referenceNumber"
    }

    /**
     * Execution context for the SMS delivered handling
     */
    private val scope = CoroutineScope(SupervisorJob())

    /**
     * Called when there is delivery report for an SMS message sent.
     */
    val onSmsDelivered: EventAsync<SmsDeliveredEventArgs> = EventAsync()

    /**
     * Logging identifiers of this instance
     */
    val logSource: OzLogSource = OzLogSource("BR[SmsDelivered]")

    /**
     * Handles incoming intents and determines if the incoming intent is relevant for the working
     * SIM card.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast pending after onReceive returns, until finish is called.
        // Every path below must reach finish.
        val pendingResult = goAsync()

        // A SupervisorJob keeps one failed handler from cancelling the scope, so later broadcasts
        // can still launch.
        scope.launch(Dispatchers.Default) {
            try {
                receive(context, intent, pendingResult)
            } catch (ex: Throwable) {
                val message = ex.message ?: "Error occurred but no message provided."
                OzLog.wtf(logSource, message)
            }
            finally {
                // Runs even when receive throws, so the pending broadcast is always released.
                pendingResult.finish()
            }
        }
    }

    /**
     * The logic of the [onReceive] broadcast receiver listener.
     */
    private suspend fun receive(context: Context, intent: Intent, result: PendingResult) {
        // Reports tagged with another slot are dropped without raising the event. A missing slot
        // index throws instead.
        if (!isBelongToSimCard(intent)) {
            // Not relevant for this SIM card.
            return
        }

        // Both getters throw when their extra is missing, so the event is never raised with
        // placeholder identifiers.
        val messageId = getMessageId(intent)
        val referenceNumber = getReferenceNumber(intent)
        // The platform sends RESULT_OK with the status report PDU; its TP-Status tells the outcome:
        // below 0x20 delivered, 0x20-0x3F the centre still tries (a final report follows).
        val status = intent.getByteArrayExtra("pdu")?.let { SmsMessage.createFromPdu(it, intent.getStringExtra("format")).status } ?: 0
        if (status in 0x20..0x3F)
            return
        val isSuccessfullyDelivered = isSuccessfullyDelivered(result) && status < 0x20
        // The timestamp is the local time this report was received, not a time taken from the
        // report itself.
        val eventArgs = SmsDeliveredEventArgs(
            messageId,
            referenceNumber,
            isSuccessfullyDelivered,
            LocalDateTime.now(),
            errorMessage = if (isSuccessfullyDelivered) "" else if (status != 0) "Delivery failed. TP-Status: $status" else getErrorMessage(result))

        // The text is built inside the lambda. The result code is read from the pending result,
        // because goAsync has detached it from this receiver.
        OzLog.d(logSource) {
            if (eventArgs.isSuccessfullyDelivered) {
                "SMS delivery report received on SIM${simCard.slotIndex}. Message ID: $messageId, Ref: $referenceNumber"
            }
            else {
                "SMS delivery failed on SIM${simCard.slotIndex}. Message ID: $messageId, Ref: $referenceNumber, Error: ${eventArgs.errorMessage} (${result.resultCode})"
            }
        }

        // Handlers run on a Default dispatcher thread, before the broadcast is finished.
        onSmsDelivered.invoke(this, eventArgs)
    }

    /**
     * Determines if the pending message belongs to the SIM card associated with this instance.
     *
     * @param[intent] The incoming intent.
     *
     * @return True if the SMS belongs to this Receiver's SIM card, False otherwise.
     */
    private fun isBelongToSimCard(intent: Intent): Boolean {
        // -1 marks a missing extra, and any negative index is rejected. Slot 0 is valid.
        val simSlotIndex = intent.getIntExtra(EXTRA_SIM_SLOT_INDEX, -1)
        if (simSlotIndex < 0) {
            error("Failed to determine which SIM card the incoming delivery report belongs to.")
        }
        return simSlotIndex == simCard.slotIndex
    }

    /**
     * Gets the message id of the pending SMS.
     *
     * @param[intent] The incoming intent.
     *
     * @return The unique identifier of the pending SMS.
     */
    private fun getMessageId(intent: Intent): String {
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
        // Null, empty and whitespace-only IDs all throw.
        if (messageId.isNullOrBlank()) {
            error("Failed to determine which SMS the incoming delivery report belongs to.")
        }
        return messageId
    }

    /**
     * Gets the reference number of the pending SMS.
     *
     * @param[intent] The incoming intent.
     *
     * @return The reference number of the pending SMS.
     */
    private fun getReferenceNumber(intent: Intent): Int {
        // -1 marks a missing extra, and negative values throw. Zero is accepted as a reference
        // number.
        val referenceNumber = intent.getIntExtra(EXTRA_REFERENCE_NUMBER, -1)
        if (referenceNumber < 0) {
            error("Failed to determine which part of the SMS the incoming delivery report belongs to.")
        }
        return referenceNumber
    }

    /**
     * Determines whether the SMS report was received based upon the result code of the receiver's
     * [PendingResult]; the status report's TP-Status tells the delivery itself.
     */
    private fun isSuccessfullyDelivered(result: PendingResult): Boolean {
        // Any code other than RESULT_OK counts as not delivered, including RESULT_CANCELED.
        return result.resultCode == Activity.RESULT_OK
    }

    /**
     * Gets the body PDU field as a byte array from the incoming delivery report.
     *
     * @param[intent] The incoming intent.
     *
     * @return The body of the delivery report.
     */
    private fun getPdu(intent: Intent): ByteArray {
        val pdu = intent.getByteArrayExtra("pdu")
            ?: error("Failed to get the raw PDU from delivery report intent.")
        return pdu
    }

    /**
     * Gets the delivery date from the [pdu] body of the delivery report broadcast.
     *
     * @param[pdu] The body of the delivery report.
     *
     * @return The delivery date of the SMS. The Time Zone is set to UTC.
     */
    private fun getDeliveryDate(pdu: ByteArray): LocalDateTime {
        // The PDU is parsed as the 3GPP (GSM) format.
        val msg = SmsMessage.createFromPdu(pdu, SmsMessage.FORMAT_3GPP)

        // The timestamp is interpreted in UTC.
        val date = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(msg.timestampMillis),
            ZoneId.of("UTC")
        )
        return date
    }

    /**
     * Gets the error message corresponding to the current [PendingResult].
     *
     * Only call if an error occurred on the message delivery.
     *
     * @return An error message that describes the reason the message has not been delivered.
     */
    private fun getErrorMessage(result: PendingResult): String {
        // RESULT_CANCELED gets fixed text. Any other code is embedded, so code 2 gives "Unknown
        // error occurred. Result code: 2".
        val errorMessage = if (result.resultCode == Activity.RESULT_CANCELED) {
            "Delivery canceled."
        } else {
            "Unknown error occurred. Result code: ${result.resultCode}"
        }
        return errorMessage
    }
}
