/*
 * Handles broadcasts that carry the result code of an SMS submission for one SimCard and raises
 * onSubmitResult with the message ID, reference number, a success flag and readable error text. It
 * uses the same goAsync and coroutine pattern as the incoming-SMS receiver: the PendingResult is
 * finished in finally, and exceptions are logged with OzLog.wtf. The PendingResult is also passed
 * into receive, because the submission outcome is read from its resultCode. The intent must carry
 * the three extras named in the companion object. If any is missing or invalid, the matching
 * getter throws and no event is raised.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.receiver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import hu.drareto.smsclient.service.SimCard
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.protocol.smsmanager.receiver.args.SmsSubmitResultEventArgs
import hu.drareto.smsclient.utils.EventAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SmsSubmitResultBroadcastReceiver(private val simCard: SimCard) : BroadcastReceiver() {
    /**
     * SupervisorJob keeps one failed broadcast job from cancelling the scope or the jobs of other
     * broadcasts.
     */
    private val scope = CoroutineScope(SupervisorJob())

    val onSubmitResult = EventAsync<SmsSubmitResultEventArgs>()
    val logSource = OzLogSource("BR[SmsSubmitResult]")

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync must be called inside onReceive. The same PendingResult supplies resultCode in
        // receive and is finished in the finally block.
        val result = goAsync()

        scope.launch(Dispatchers.Default) {
            try {
                receive(context, intent, result)
            }
            catch (exception: Throwable) {
                // Missing-extra exceptions from the getters end up here and are logged, and the
                // broadcast still finishes.
                OzLog.wtf(logSource, exception.message ?: "Error occurred but no message provided.")
            }
            finally {
                result.finish()
            }
        }
    }

    private suspend fun receive(context: Context, intent: Intent, pendingResult: BroadcastReceiver.PendingResult) {
        // A result for another SIM slot is dropped without logging or raising an event.
        if (!isBelongToSimCard(intent)) {
            return
        }

        // The message ID is read before the reference number, so when both extras are missing, the
        // reported error is about the message ID.
        val messageId = getMessageId(intent)
        val referenceNumber = getReferenceNumber(intent)

        // The success flag and the error text both come from pendingResult.resultCode. On success
        // the error message is an empty string, and getErrorMessage is not called.
        val args = SmsSubmitResultEventArgs(
            messageId,
            referenceNumber,
            isSuccessfullySent(pendingResult),
            if (isSuccessfullySent(pendingResult)) "" else getErrorMessage(pendingResult)
        )

        // The failure text includes the raw resultCode, which is the only trace of the actual code
        // when getErrorMessage falls back to "Unknown error occurred.".
        OzLog.d(logSource) {
            if (args.isSuccessfullySent) {
                "SMS submit result received on SIM${simCard.slotIndex}: SUCCESS. Message ID: $messageId, Ref: $referenceNumber"
            }
            else {
                "SMS submit result received on SIM${simCard.slotIndex}: FAILED. Message ID: $messageId, Ref: $referenceNumber, Error: ${args.errorMessage} (${pendingResult.resultCode})"
            }
        }

        // Handlers run inside this coroutine on Dispatchers.Default, before result.finish() is
        // called.
        onSubmitResult(this, args)
    }

    /**
     * The -1 default marks a missing extra, and any negative value throws instead of returning
     * false. For example, simSlotIndex 1 against simCard.slotIndex 0 returns false, so the result
     * is ignored.
     */
    private fun isBelongToSimCard(intent: Intent): Boolean =
        intent
            .getIntExtra(EXTRA_SIM_SLOT_INDEX, -1)
            .apply {
                if (this < 0) {
                    throw IllegalStateException("Failed to determine which SIM card the incoming delivery report belongs to.")
                }
            }
            .let { simSlotIndex ->
                simSlotIndex == simCard.slotIndex
            }

    /**
     * A null or blank ID throws inside apply, so the trailing !! cannot fail.
     */
    private fun getMessageId(intent: Intent): String =
        intent
            .getStringExtra(EXTRA_MESSAGE_ID)
            .apply {
                if (this.isNullOrBlank()) {
                    throw IllegalStateException("Failed to determine which SMS the incoming delivery report belongs to.")
                }
            }!!

    /**
     * Zero is accepted, and only negative values, including the -1 default for a missing extra,
     * throw.
     */
    private fun getReferenceNumber(intent: Intent): Int =
        intent
            .getIntExtra(EXTRA_REFERENCE_NUMBER, -1)
            .apply {
                if (this < 0) {
                    throw IllegalStateException("Failed to determine which part of the SMS the incoming delivery report belongs to.")
                }
            }

    /**
     * Only Activity.RESULT_OK counts as success, and every other code, including ones unknown to
     * getErrorMessage, counts as a failure.
     */
    private fun isSuccessfullySent(pendingResult: BroadcastReceiver.PendingResult) =
        pendingResult.resultCode == Activity.RESULT_OK

    /**
     * Maps resultCode to fixed English text, and the first matching branch wins. For example,
     * SmsManager.RESULT_ERROR_RADIO_OFF gives "Failed because radio was explicitly turned off.".
     * Codes not listed fall through to "Unknown error occurred.". Adding a branch here changes
     * only the text, not the success flag.
     */
    private fun getErrorMessage(pendingResult: BroadcastReceiver.PendingResult) =
        when (pendingResult.resultCode) {
            SmsManager.RESULT_ERROR_GENERIC_FAILURE ->
                "Generic failure cause."
            SmsManager.RESULT_ERROR_RADIO_OFF ->
                "Failed because radio was explicitly turned off."
            SmsManager.RESULT_ERROR_NULL_PDU ->
                "Failed because no pdu provided."
            SmsManager.RESULT_ERROR_NO_SERVICE ->
                "Failed because service is currently unavailable."
            SmsManager.RESULT_ERROR_LIMIT_EXCEEDED ->
                "Failed because we reached the sending queue limit."
            SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE ->
                "Failed because FDN is enabled."
            SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED ->
                "Failed because user denied the sending of this short code."
            SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED ->
                "Failed because the user has denied this app ever send premium short codes."
            SmsManager.RESULT_RADIO_NOT_AVAILABLE ->
                "Failed because the radio was not available."
            SmsManager.RESULT_NETWORK_REJECT ->
                "Failed because of network rejection."
            SmsManager.RESULT_INVALID_ARGUMENTS ->
                "Failed because of invalid arguments."
            SmsManager.RESULT_INVALID_STATE ->
                "Failed because of an invalid state."
            SmsManager.RESULT_NO_MEMORY ->
                "Failed because there is no memory."
            SmsManager.RESULT_INVALID_SMS_FORMAT ->
                "Failed because the sms format is not valid."
            SmsManager.RESULT_SYSTEM_ERROR ->
                "Failed because of a system error."
            SmsManager.RESULT_MODEM_ERROR ->
                "Failed because of a modem error."
            SmsManager.RESULT_NETWORK_ERROR ->
                "Failed because of a network error."
            SmsManager.RESULT_ENCODING_ERROR ->
                "Failed because of an encoding error."
            SmsManager.RESULT_INVALID_SMSC_ADDRESS ->
                "Failed because of an invalid smsc address"
            SmsManager.RESULT_OPERATION_NOT_ALLOWED ->
                "Failed because the operation is not allowed"
            SmsManager.RESULT_INTERNAL_ERROR ->
                "Failed because of an internal error."
            SmsManager.RESULT_NO_RESOURCES ->
                "Failed because there are no resources."
            SmsManager.RESULT_CANCELLED ->
                "Failed because the operation was cancelled."
            SmsManager.RESULT_REQUEST_NOT_SUPPORTED ->
                "Failed because the request is not supported."
            SmsManager.RESULT_NO_BLUETOOTH_SERVICE ->
                "Failed sending via bluetooth because the bluetooth service is not available."
            SmsManager.RESULT_INVALID_BLUETOOTH_ADDRESS ->
                "Failed sending via bluetooth because the bluetooth device address is invalid."
            SmsManager.RESULT_BLUETOOTH_DISCONNECTED ->
                "Failed sending via bluetooth because bluetooth disconnected."
            SmsManager.RESULT_UNEXPECTED_EVENT_STOP_SENDING ->
                "Failed sending because the user denied or canceled the dialog displayed for a premium shortcode sms or rate-limited sms."
            SmsManager.RESULT_SMS_BLOCKED_DURING_EMERGENCY ->
                "Failed sending during an emergency call."
            SmsManager.RESULT_SMS_SEND_RETRY_FAILED ->
                "Failed to send an sms retry."
            SmsManager.RESULT_REMOTE_EXCEPTION ->
                "Set by BroadcastReceiver to indicate a remote exception while handling a message."
            SmsManager.RESULT_NO_DEFAULT_SMS_APP ->
                "Set by BroadcastReceiver to indicate there's no default sms app."
            // The RESULT_RIL_ branches below describe outcomes reported by the radio layer.
            SmsManager.RESULT_RIL_RADIO_NOT_AVAILABLE ->
                "The radio did not start or is resetting."
            SmsManager.RESULT_RIL_SMS_SEND_FAIL_RETRY ->
                "The radio failed to send the sms and needs to retry."
            SmsManager.RESULT_RIL_NETWORK_REJECT ->
                "The sms request was rejected by the network."
            SmsManager.RESULT_RIL_INVALID_STATE ->
                "The radio returned an unexpected request for the current state."
            SmsManager.RESULT_RIL_INVALID_ARGUMENTS ->
                "The radio received invalid arguments in the request."
            SmsManager.RESULT_RIL_NO_MEMORY ->
                "The radio didn't have sufficient memory to process the request."
            SmsManager.RESULT_RIL_REQUEST_RATE_LIMITED ->
                "The radio denied the operation due to overly-frequent requests."
            SmsManager.RESULT_RIL_INVALID_SMS_FORMAT ->
                "The radio returned an error indicating invalid sms format."
            SmsManager.RESULT_RIL_SYSTEM_ERR ->
                "The radio encountered a platform or system error."
            SmsManager.RESULT_RIL_ENCODING_ERR ->
                "The SMS message was not encoded properly."
            SmsManager.RESULT_RIL_INVALID_SMSC_ADDRESS ->
                "The specified SMSC address was invalid."
            SmsManager.RESULT_RIL_MODEM_ERR ->
                "The vendor RIL received an unexpected or incorrect response."
            SmsManager.RESULT_RIL_NETWORK_ERR ->
                "The radio received an error from the network."
            SmsManager.RESULT_RIL_INTERNAL_ERR ->
                "The modem encountered an unexpected error scenario while handling the request."
            SmsManager.RESULT_RIL_REQUEST_NOT_SUPPORTED ->
                "The request was not supported by the radio."
            SmsManager.RESULT_RIL_INVALID_MODEM_STATE ->
                "The radio cannot process the request in the current modem state."
            SmsManager.RESULT_RIL_NETWORK_NOT_READY ->
                "The network is not ready to perform the request."
            SmsManager.RESULT_RIL_OPERATION_NOT_ALLOWED ->
                "The radio reports the request is not allowed."
            SmsManager.RESULT_RIL_NO_RESOURCES ->
                "There are insufficient resources to process the request."
            SmsManager.RESULT_RIL_CANCELLED ->
                "The request has been cancelled."
            SmsManager.RESULT_RIL_SIM_ABSENT ->
                "The radio failed to set the location where the CDMA subscription can be retrieved because the SIM or RUIM is absent."
            SmsManager.RESULT_RIL_SIMULTANEOUS_SMS_AND_CALL_NOT_ALLOWED ->
                "1X voice and SMS are not allowed simulteneously."
            SmsManager.RESULT_RIL_ACCESS_BARRED ->
                "Access is barred."
            SmsManager.RESULT_RIL_BLOCKED_DUE_TO_CALL ->
                "SMS is blocked due to call control, e.g., resource unavailable in the SMR entity."
            else ->
                "Unknown error occurred."
        }

    /**
     * Shared keys: the code that builds the submit-result intent must use this action and these
     * extra names, because receive reads exactly these keys.
     */
    companion object {
        /**
         * Action string used for the submit-result broadcast that this receiver handles.
         */
        const val SMS_SUBMIT_RESULT_ACTION = "hu.drareto.smsclient.intents.SMS_SUBMIT_RESULT"

        /**
         * Int extra compared with simCard.slotIndex. It must be present and non-negative.
         */
        const val EXTRA_SIM_SLOT_INDEX = "simSlotIndex"
        /**
         * String extra carried into SmsSubmitResultEventArgs. It must be present and non-blank.
         */
        const val EXTRA_MESSAGE_ID = "messageId"
        /**
         * Int extra that identifies the SMS part. It must be present and non-negative, and 0 is
         * allowed.
         */
        const val EXTRA_REFERENCE_NUMBER = "referenceNumber"
    }
}
