/*
 * Turns the result of an SMS send attempt into an SmsSubmitReport for one SIM slot, and stores
 * such reports in a per-SIM database. onReceive keeps the broadcast open with goAsync and moves
 * the work to a coroutine. There, receive reads the SIM slot, message ID and reference number from
 * the intent extras and derives success and error text from the broadcast result code. It then
 * passes the report to sendToSubscribers. saveToDatabase reads the SIM slot again from the same
 * intent to pick the database that the report is inserted into.
 */
package hu.drareto.smsclient.receiver.smssubmitresult

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import hu.drareto.smsclient.receiver.manager.StaticBroadcastReceiver
import hu.drareto.smsclient.service.connection.smsserver.database.StoredDataDatabase
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * NAME is passed to the StaticBroadcastReceiver base class and also forms the log tag, so both use
 * the same identifier.
 */
class SmsSubmitResultBroadcastReceiver : StaticBroadcastReceiver(name = NAME) {

    companion object {

        const val NAME = "SmsSubmitResult"
        /**
         * The log source tag comes out as "BR[SmsSubmitResult]" and is shared by every log call in
         * this receiver.
         */
        val logSource = OzLogSource("BR[$NAME]")

        /**
         * These extra keys must match the names the sending side puts on the intent; a missing or
         * mismatched key makes the matching getter fail its check.
         */
        const val EXTRA_SIM_SLOT_INDEX = "simSlotIndex"
        const val EXTRA_MESSAGE_ID = "messageId"
        const val EXTRA_REFERENCE_NUMBER = "referenceNumber"

    }

    /**
     * The scope has a SupervisorJob, so one failed handler coroutine does not cancel others
     * launched from this instance. It has no default dispatcher; each launch picks its own.
     */
    private val scope = CoroutineScope(
        SupervisorJob()
    )

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync lets the work continue after onReceive returns, and the result code stays
        // readable from pendingResult. Each call must be matched by exactly one finish.
        val pendingResult = goAsync()
        scope.launch(
            Dispatchers.Default
        ) {
            try {
                receive(
                    context = context,
                    intent = intent,
                    pendingResult = pendingResult
                )
            } catch (e: Throwable) {
                // Any exception thrown inside receive lands here and is logged, and no report is
                // sent. That includes the IllegalStateException from a failed check on a missing
                // or invalid extra.
                OzLog.wtf(logSource, e.message ?: "Error occurred but no message provided.")
            } finally {
                // finish runs in finally so the pending broadcast is released on both success and
                // failure; without it the broadcast would stay open.
                pendingResult.finish()
            }
        }
    }

    /**
     * The three getters run first, so an intent with a bad extra throws before any report is built
     * or logged.
     */
    private fun receive(
        context: Context,
        intent: Intent,
        pendingResult: BroadcastReceiver.PendingResult
    ) {
        val simSlotIndex = getSimSlotIndex(
            intent = intent
        )

        val smsId = getMessageId(
            intent = intent
        )

        val referenceNumber = getReferenceNumber(
            intent = intent
        )

        // errorMessage is an empty string on success. On failure it is the text for the result
        // code, e.g. code 2 (RESULT_ERROR_RADIO_OFF) gives "Failed because radio was explicitly
        // turned off."
        val submitReport = SmsSubmitReport(
            simSlotIndex = simSlotIndex,
            transferReferenceId = smsId,
            referenceNumber = referenceNumber,
            isSuccessfullySent = isSuccessfullySent(
                pendingResult = pendingResult
            ),
            errorMessage = if (isSuccessfullySent(pendingResult)) "" else getErrorMessage(pendingResult)
        )

        // The message is passed as a lambda, so the string is only built if OzLog evaluates it.
        // The failure text also shows the raw result code next to the mapped message.
        OzLog.d(
            logSource,
            message = {
                if (submitReport.isSuccessfullySent) {
                    "SMS submit result received on SIM${simSlotIndex}: SUCCESS. Message ID: $smsId, Ref: $referenceNumber"
                } else {
                    "SMS submit result received on SIM${simSlotIndex}: FAILED. Message ID: $smsId, Ref: $referenceNumber, Error: ${submitReport.errorMessage} (${pendingResult.resultCode})"
                }
            }
        )

        // The same intent is passed on with the report, so code reached from here can read extras
        // such as the SIM slot again.
        sendToSubscribers(
            context = context,
            intent = intent,
            data = submitReport
        )
    }

    /**
     * A missing extra yields the default -1, which fails the check just as an explicit negative
     * value does. Slot 0 and above are accepted with no upper bound.
     */
    private fun getSimSlotIndex(
        intent: Intent
    ): Int {
        val simSlotIndex = intent.getIntExtra(EXTRA_SIM_SLOT_INDEX, -1)

        check(simSlotIndex >= 0) {
            "Failed to determine which SIM card the incoming delivery report belongs to."
        }

        return simSlotIndex
    }

    private fun getMessageId(
        intent: Intent
    ): String {
        // getStringExtra returns null when the key is absent; checkNotNull rejects that and also
        // smart-casts messageId to a non-null String for the blank check below.
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)

        checkNotNull(messageId) {
            "Failed to determine which SMS the incoming delivery report belongs to."
        }

        // Strings made only of whitespace, such as "  ", are rejected as well as the empty string.
        check(messageId.isNotBlank()) {
            "Failed to determine which SMS the incoming delivery report belongs to."
        }

        return messageId
    }

    private fun getReferenceNumber(
        intent: Intent
    ): Int {
        // As with the SIM slot, -1 stands for a missing extra, so only values of 0 or more pass
        // the check.
        val referenceNumber = intent.getIntExtra(EXTRA_REFERENCE_NUMBER, -1)

        check(referenceNumber >= 0) {
            "Failed to determine which part of the SMS the incoming delivery report belongs to."
        }

        return referenceNumber
    }

    private fun isSuccessfullySent(
        pendingResult: BroadcastReceiver.PendingResult
    ): Boolean {
        // The sending side reports Activity.RESULT_OK as the result code on success. Any other
        // code, including 0, counts as a failure.
        return pendingResult.resultCode == Activity.RESULT_OK
    }

    private fun getErrorMessage(
        pendingResult: BroadcastReceiver.PendingResult
    ): String {
        // This reads the same result code that isSuccessfullySent compares against
        // Activity.RESULT_OK. It is only called when that comparison failed, so RESULT_OK never
        // reaches this mapping.
        val errorCode = pendingResult.resultCode

        // Any code not listed falls through to the else branch, e.g. 0
        // (SmsManager.RESULT_ERROR_NONE) gives "Unknown error occurred."
        return when (errorCode) {
            // Standard errors (1-32)
            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Generic failure cause."
            SmsManager.RESULT_ERROR_RADIO_OFF -> "Failed because radio was explicitly turned off."
            SmsManager.RESULT_ERROR_NULL_PDU -> "Failed because no pdu provided."
            SmsManager.RESULT_ERROR_NO_SERVICE -> "Failed because service is currently unavailable."
            SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "Failed because we reached the sending queue limit."
            SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE -> "Failed because FDN is enabled."
            SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED -> "Failed because user denied the sending of this short code."
            SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED -> "Failed because the user has denied this app ever send premium short codes."
            SmsManager.RESULT_RADIO_NOT_AVAILABLE -> "Failed because the radio was not available."
            SmsManager.RESULT_NETWORK_REJECT -> "Failed because of network rejection."
            SmsManager.RESULT_INVALID_ARGUMENTS -> "Failed because of invalid arguments."
            SmsManager.RESULT_INVALID_STATE -> "Failed because of an invalid state."
            SmsManager.RESULT_NO_MEMORY -> "Failed because there is no memory."
            SmsManager.RESULT_INVALID_SMS_FORMAT -> "Failed because the sms format is not valid."
            SmsManager.RESULT_SYSTEM_ERROR -> "Failed because of a system error."
            SmsManager.RESULT_MODEM_ERROR -> "Failed because of a modem error."
            SmsManager.RESULT_NETWORK_ERROR -> "Failed because of a network error."
            SmsManager.RESULT_ENCODING_ERROR -> "Failed because of an encoding error."
            SmsManager.RESULT_INVALID_SMSC_ADDRESS -> "Failed because of an invalid smsc address"
            SmsManager.RESULT_OPERATION_NOT_ALLOWED -> "Failed because the operation is not allowed"
            SmsManager.RESULT_INTERNAL_ERROR -> "Failed because of an internal error."
            SmsManager.RESULT_NO_RESOURCES -> "Failed because there are no resources."
            SmsManager.RESULT_CANCELLED -> "Failed because the operation was cancelled."
            SmsManager.RESULT_REQUEST_NOT_SUPPORTED -> "Failed because the request is not supported."
            SmsManager.RESULT_NO_BLUETOOTH_SERVICE -> "Failed sending via bluetooth because the bluetooth service is not available."
            SmsManager.RESULT_INVALID_BLUETOOTH_ADDRESS -> "Failed sending via bluetooth because the bluetooth device address is invalid."
            SmsManager.RESULT_BLUETOOTH_DISCONNECTED -> "Failed sending via bluetooth because bluetooth disconnected."
            SmsManager.RESULT_UNEXPECTED_EVENT_STOP_SENDING -> "Failed sending because the user denied or canceled the dialog displayed for a premium shortcode sms or rate-limited sms."
            SmsManager.RESULT_SMS_BLOCKED_DURING_EMERGENCY -> "Failed sending during an emergency call."
            SmsManager.RESULT_SMS_SEND_RETRY_FAILED -> "Failed to send an sms retry."
            SmsManager.RESULT_REMOTE_EXCEPTION -> "Set by BroadcastReceiver to indicate a remote exception while handling a message."
            SmsManager.RESULT_NO_DEFAULT_SMS_APP -> "Set by BroadcastReceiver to indicate there's no default sms app."

            // Radio errors (100-123)
            SmsManager.RESULT_RIL_RADIO_NOT_AVAILABLE -> "The radio did not start or is resetting."
            SmsManager.RESULT_RIL_SMS_SEND_FAIL_RETRY -> "The radio failed to send the sms and needs to retry."
            SmsManager.RESULT_RIL_NETWORK_REJECT -> "The sms request was rejected by the network."
            SmsManager.RESULT_RIL_INVALID_STATE -> "The radio returned an unexpected request for the current state."
            SmsManager.RESULT_RIL_INVALID_ARGUMENTS -> "The radio received invalid arguments in the request."
            SmsManager.RESULT_RIL_NO_MEMORY -> "The radio didn't have sufficient memory to process the request."
            SmsManager.RESULT_RIL_REQUEST_RATE_LIMITED -> "The radio denied the operation due to overly-frequent requests."
            SmsManager.RESULT_RIL_INVALID_SMS_FORMAT -> "The radio returned an error indicating invalid sms format."
            SmsManager.RESULT_RIL_SYSTEM_ERR -> "The radio encountered a platform or system error."
            SmsManager.RESULT_RIL_ENCODING_ERR -> "The SMS message was not encoded properly."
            SmsManager.RESULT_RIL_INVALID_SMSC_ADDRESS -> "The specified SMSC address was invalid."
            SmsManager.RESULT_RIL_MODEM_ERR -> "The vendor RIL received an unexpected or incorrect response."
            SmsManager.RESULT_RIL_NETWORK_ERR -> "The radio received an error from the network."
            SmsManager.RESULT_RIL_INTERNAL_ERR -> "The modem encountered an unexpected error scenario while handling the request."
            SmsManager.RESULT_RIL_REQUEST_NOT_SUPPORTED -> "The request was not supported by the radio."
            SmsManager.RESULT_RIL_INVALID_MODEM_STATE -> "The radio cannot process the request in the current modem state."
            SmsManager.RESULT_RIL_NETWORK_NOT_READY -> "The network is not ready to perform the request."
            SmsManager.RESULT_RIL_OPERATION_NOT_ALLOWED -> "The radio reports the request is not allowed."
            SmsManager.RESULT_RIL_NO_RESOURCES -> "There are insufficient resources to process the request."
            SmsManager.RESULT_RIL_CANCELLED -> "The request has been cancelled."
            SmsManager.RESULT_RIL_SIM_ABSENT -> "The radio failed to set the location where the CDMA subscription can be retrieved because the SIM or RUIM is absent."
            SmsManager.RESULT_RIL_SIMULTANEOUS_SMS_AND_CALL_NOT_ALLOWED -> "1X voice and SMS are not allowed simulteneously."
            SmsManager.RESULT_RIL_ACCESS_BARRED -> "Access is barred."
            SmsManager.RESULT_RIL_BLOCKED_DUE_TO_CALL -> "SMS is blocked due to call control, e.g., resource unavailable in the SMR entity."

            else -> "Unknown error occurred."
        }
    }

    /**
     * The slot is read again from the intent, so it must still hold a valid simSlotIndex extra; if
     * it does not, the same check throws here.
     */
    override fun saveToDatabase(
        context: Context,
        intent: Intent,
        data: Any
    ) {
        val simSlotIndex = getSimSlotIndex(
            intent = intent
        )

        // Each SIM slot has its own database name, e.g. slot 1 opens "sim1", so reports from
        // different SIMs are stored apart.
        val database = StoredDataDatabase.getDatabase(
            context = context,
            databaseName = "sim$simSlotIndex"
        )

        // data is cast without a check, so any value other than an SmsSubmitReport throws
        // ClassCastException here.
        database.submitReportDao().insert(
            result = data as SmsSubmitReport
        )
    }

}
