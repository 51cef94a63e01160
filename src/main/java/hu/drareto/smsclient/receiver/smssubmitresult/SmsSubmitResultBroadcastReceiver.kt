package hu.drareto.smsclient.receiver.smssubmitresult

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import hu.drareto.smsclient.receiver.manager.StaticBroadcastReceiver
import hu.drareto.smsclient.service.connection.smsserver.database.StoredDataDatabase
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SmsSubmitResultBroadcastReceiver : StaticBroadcastReceiver(name = NAME) {

    companion object {

        const val NAME = "SmsSubmitResult"
        val logSource = OzLogSource("BR[$NAME]")

        const val EXTRA_SIM_SLOT_INDEX = "simSlotIndex"
        const val EXTRA_MESSAGE_ID = "messageId"
        const val EXTRA_REFERENCE_NUMBER = "referenceNumber"

    }

    /**
     * With SupervisorJob, a failing child coroutine does not cancel the scope, so later broadcasts
     * can still launch here.
     */
    private val scope = CoroutineScope(
        SupervisorJob()
    )

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync() keeps the broadcast alive after onReceive returns so the work can run on a
        // background thread. The finally block ensures finish() is called once, on success or
        // failure.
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
                // The check failures from the extra getters end up here. They are logged, no
                // report is built or sent, and the broadcast is still finished.
                OzLog.wtf(logSource, e.message ?: "Error occurred but no message provided.")
            } finally {
                pendingResult.finish()
            }
        }
    }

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

        val submitReport = SmsSubmitReport(
            simSlotIndex = simSlotIndex,
            transferReferenceId = smsId,
            referenceNumber = referenceNumber,
            isSuccessfullySent = isSuccessfullySent(
                pendingResult = pendingResult
            ),
            errorMessage = if (isSuccessfullySent(pendingResult)) "" else getErrorMessage(pendingResult)
        )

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

        sendToSubscribers(
            context = context,
            intent = intent,
            data = submitReport
        )
    }

    private fun getSimSlotIndex(
        intent: Intent
    ): Int {
        // -1 is only the fallback for a missing extra. Slot 0 is valid, so any negative value
        // means the report cannot be tied to a SIM.
        val simSlotIndex = intent.getIntExtra(EXTRA_SIM_SLOT_INDEX, -1)

        check(simSlotIndex >= 0) {
            "Failed to determine which SIM card the incoming delivery report belongs to."
        }

        return simSlotIndex
    }

    private fun getMessageId(
        intent: Intent
    ): String {
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)

        // A missing ID and a blank ID are both rejected with the same message, since either leaves
        // the report without an owner.
        checkNotNull(messageId) {
            "Failed to determine which SMS the incoming delivery report belongs to."
        }

        check(messageId.isNotBlank()) {
            "Failed to determine which SMS the incoming delivery report belongs to."
        }

        return messageId
    }

    private fun getReferenceNumber(
        intent: Intent
    ): Int {
        // As with the SIM slot, -1 marks a missing extra. 0 is accepted as a real reference
        // number.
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
        val errorCode = pendingResult.resultCode

        // The codes follow the platform's SMS send result constants. Codes outside the listed
        // ranges, such as 0 or 33 to 99, fall through to the generic text.
        return when (errorCode) {
            // Standard errors (1-32)
            1 -> "Generic failure cause."
            2 -> "Failed because radio was explicitly turned off."
            3 -> "Failed because no pdu provided."
            4 -> "Failed because service is currently unavailable."
            5 -> "Failed because we reached the sending queue limit."
            6 -> "Failed because FDN is enabled."
            7 -> "Failed because user denied the sending of this short code."
            8 -> "Failed because the user has denied this app ever send premium short codes."
            9 -> "Failed because the radio was not available."
            10 -> "Failed because of network rejection."
            11 -> "Failed because of invalid arguments."
            12 -> "Failed because of an invalid state."
            13 -> "Failed because there is no memory."
            14 -> "Failed because the sms format is not valid."
            15 -> "Failed because of a system error."
            16 -> "Failed because of a modem error."
            17 -> "Failed because of a network error."
            18 -> "Failed because of an encoding error."
            19 -> "Failed because of an invalid smsc address"
            20 -> "Failed because the operation is not allowed"
            21 -> "Failed because of an internal error."
            22 -> "Failed because there are no resources."
            23 -> "Failed because the operation was cancelled."
            24 -> "Failed because the request is not supported."
            25 -> "Failed sending via bluetooth because the bluetooth service is not available."
            26 -> "Failed sending via bluetooth because the bluetooth device address is invalid."
            27 -> "Failed sending via bluetooth because bluetooth disconnected."
            28 -> "Failed sending because the user denied or canceled the dialog displayed for a premium shortcode sms or rate-limited sms."
            29 -> "Failed sending during an emergency call."
            30 -> "Failed to send an sms retry."
            31 -> "Set by BroadcastReceiver to indicate a remote exception while handling a message."
            32 -> "Set by BroadcastReceiver to indicate there's no default sms app."

            // Radio errors (100-123)
            100 -> "The radio did not start or is resetting."
            101 -> "The radio failed to send the sms and needs to retry."
            102 -> "The sms request was rejected by the network."
            103 -> "The radio returned an unexpected request for the current state."
            104 -> "The radio received invalid arguments in the request."
            105 -> "The radio didn't have sufficient memory to process the request."
            106 -> "The radio denied the operation due to overly-frequent requests."
            107 -> "The radio returned an error indicating invalid sms format."
            108 -> "The radio encountered a platform or system error."
            109 -> "The SMS message was not encoded properly."
            110 -> "The specified SMSC address was invalid."
            111 -> "The vendor RIL received an unexpected or incorrect response."
            112 -> "The radio received an error from the network."
            113 -> "The modem encountered an unexpected error scenario while handling the request."
            114 -> "The request was not supported by the radio."
            115 -> "The radio cannot process the request in the current modem state."
            116 -> "The network is not ready to perform the request."
            117 -> "The radio reports the request is not allowed."
            118 -> "There are insufficient resources to process the request."
            119 -> "The request has been cancelled."
            120 -> "The radio failed to set the location where the CDMA subscription can be retrieved because the SIM or RUIM is absent."
            121 -> "1X voice and SMS are not allowed simulteneously."
            122 -> "Access is barred."
            123 -> "SMS is blocked due to call control, e.g., resource unavailable in the SMR entity."

            else -> "Unknown error occurred."
        }
    }

    /**
     * The SIM slot is read again from the intent, so a missing slot extra fails here too. Each SIM
     * gets its own database, for example "sim0" for slot 0.
     */
    override fun saveToDatabase(
        context: Context,
        intent: Intent,
        data: Any
    ) {
        val simSlotIndex = getSimSlotIndex(
            intent = intent
        )

        val database = StoredDataDatabase.getDatabase(
            context = context,
            databaseName = "sim$simSlotIndex"
        )

        // data must be an SmsSubmitReport. Any other type throws ClassCastException.
        database.submitReportDao().insert(
            result = data as SmsSubmitReport
        )
    }

}
