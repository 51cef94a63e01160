/*
 * Sends and receives SMS through the platform SmsManager for one SIM card, and reports each
 * message's submit and delivery outcome as protocol data. performSendData splits a PduSmsSubmit
 * into parts, records it in a per-SIM OutgoingSms database row and hands each part to SmsManager
 * with its own sent and delivery PendingIntents. Broadcast receivers pass results back through
 * handler singletons keyed by SIM slot; these are registered in performConnect and unregistered in
 * performDisconnect. The handlers count per-part reports in the row and emit one submit report and
 * one delivery report per message through dataReceived. A daily loop started on connect fails rows
 * whose reports never arrived.
 */
package hu.drareto.smsclient.service.protocol.smsmanager

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import hu.drareto.smsclient.receiver.smsdeliver.SmsDeliverBroadcastReceiver
import hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveredBroadcastReceiver
import hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveryReport
import hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveryReportHandler
import hu.drareto.smsclient.receiver.smsreceived.SmsReceived
import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedBroadcastReceiver
import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedHandler
import hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitReport
import hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitReportHandler
import hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitResultBroadcastReceiver
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzSystemLogger
import hu.drareto.smsclient.service.pojo.SimCard
import hu.drareto.smsclient.service.protocol.ConnectionState
import hu.drareto.smsclient.service.protocol.ProcessResult
import hu.drareto.smsclient.service.protocol.Protocol
import hu.drareto.smsclient.service.protocol.smsmanager.database.OutgoingSms
import hu.drareto.smsclient.service.protocol.smsmanager.database.OutgoingSmsDatabase
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsDeliver
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsDeliveryReport
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsSubmit
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsSubmitReport
import java.time.ZonedDateTime
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Protocol implementation for the Android native SmsManager class.
 */
@SuppressLint("MissingPermission")
class ProtocolSmsManager(
    private val context: Context,
    private val simCard: SimCard,
    private val sendingSmsWhileRoamingEnabled: Boolean = true
) :
    Protocol("SMS") {
    /**
     * Bound to the SIM's subscription ID, so every message leaves through this SIM.
     */
    private val smsManager: SmsManager = getSmsManager(context, simCard)
    private var workerJob: Job? = null

    /**
     * Backed by a single thread, so coroutines dispatched on it run one at a time.
     */
    override val myContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Parts handed to SmsManager that have not yet had a submit report. It grows by the part count
     * in sendSmsMessage, shrinks by one per submit report, and feeds isOutgoingSmsPduLimitReached.
     */
    private val outgoingPduCount = AtomicInteger()

    /**
     * One database per SIM slot, named from the slot index; slot 1 uses "sim1". Rows therefore
     * never mix between SIMs.
     */
    internal val outgoingSmsDao =
        OutgoingSmsDatabase.getDatabase(context, "sim${simCard.slotIndex}").outgoingSmsDao()

    /**
     * Points the four broadcast receivers' log sources at this protocol's log source. dispose
     * removes the same four references.
     */
    override val logSource = super.logSource.also {
        OzSystemLogger.setReference(SmsReceivedBroadcastReceiver.logSource, it)
        OzSystemLogger.setReference(SmsDeliverBroadcastReceiver.logSource, it)
        OzSystemLogger.setReference(SmsSubmitResultBroadcastReceiver.logSource, it)
        OzSystemLogger.setReference(SmsDeliveredBroadcastReceiver.logSource, it)
    }

    companion object {
        private const val DELIVERY_REPORT_TIMEOUT_IN_MINUTES: Long = 30 * 24 * 60 //30 days
        private const val OUTGOING_PDU_LIMIT = 60
        // Shared by every SIM and connection, so no two pending intents share a request code.
        private var requestCode: Int = 0

        /**
         * Below API 31 (Android S) the deprecated static factory is used; from S on, the system
         * service creates a manager for the subscription.
         */
        private fun getSmsManager(context: Context, simCard: SimCard): SmsManager {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                @Suppress("DEPRECATION")
                SmsManager.getSmsManagerForSubscriptionId(simCard.subscriptionId)
            } else {
                context.getSystemService(SmsManager::class.java)
                    .createForSubscriptionId(simCard.subscriptionId)
            }
        }
    }

    /**
     * The cast throws if data is not a PduSmsSubmit; isSupportedDataTypeFromAbove admits only that
     * type. The checks run in order: blank payload, part limit, then roaming. A successful result
     * only means the parts were handed to SmsManager. Submit and delivery outcomes arrive later
     * through dataReceived.
     */
    override suspend fun performSendData(data: Any): ProcessResult {
        //validate data
        val pduSubmit = data as PduSmsSubmit
        if (pduSubmit.payload.isBlank())
            return ProcessResult.rejected("Message payload is empty.")
        // Checked before this message's parts are added, so the count can pass the limit. With 60
        // parts in flight, a 3-part message is still accepted and the count becomes 63.
        if (isOutgoingSmsPduLimitReached())
            return ProcessResult.rejected("Outgoing SMS PDU limit reached.")
        if (!sendingSmsWhileRoamingEnabled && isRoaming())
            return ProcessResult.rejected("Sending SMS while roaming is not allowed.")

        //continue
        sendSmsMessage(pduSubmit)
        return ProcessResult.successful(pduSubmit.transferReferenceId)
    }

    private fun isRoaming(): Boolean {
        return context.getSystemService(TelephonyManager::class.java)
            .createForSubscriptionId(simCard.subscriptionId).isNetworkRoaming
    }

    private fun sendSmsMessage(pdu: PduSmsSubmit) {
        // SmsManager splits the payload into the parts one SMS can carry; the part count sets how
        // many submit and delivery reports complete the message.
        val dividedMessage = smsManager.divideMessage(pdu.payload)
        val numberOfParts = dividedMessage.size

        //register outgoing sms
        outgoingPduCount.addAndGet(numberOfParts)
        // The row is inserted before sending, so a report arriving quickly finds a row to count
        // against.
        registerOutgoingSms(pdu, numberOfParts)

        if (numberOfParts > 1) {
            sendMultipartTextMessage(pdu, dividedMessage)
        } else {
            sendTextMessage(pdu)
        }
    }

    private fun sendTextMessage(pdu: PduSmsSubmit) {
        // A single-part message uses part index 0 for both intents.
        val sentIntent = getSentIntent(pdu.transferReferenceId, 0)
        val deliveryIntent = getDeliveryIntent(pdu.transferReferenceId, 0)

        OzLog.i(
            logSource,
            "Sending text message... Reference ID: ${pdu.transferReferenceId}, Recipient address: ${pdu.recipientAddress}, Payload: ${pdu.payload}"
        )
        smsManager.sendTextMessage(
            pdu.recipientAddress,
            null,
            pdu.payload,
            sentIntent,
            deliveryIntent,
            0
        )
    }

    private fun sendMultipartTextMessage(pdu: PduSmsSubmit, dividedMessage: ArrayList<String>) {
        // One sent intent and one delivery intent per part, with part indexes 0 to n-1 matching
        // the order of dividedMessage.
        val sentIntents = dividedMessage.mapIndexed { i, _ ->
            getSentIntent(pdu.transferReferenceId, i)
        }
        val deliveryIntents = dividedMessage.mapIndexed { i, _ ->
            getDeliveryIntent(pdu.transferReferenceId, i)
        }

        OzLog.i(
            logSource,
            "Sending multipart text message... Reference ID: ${pdu.transferReferenceId}, Recipient address: ${pdu.recipientAddress}, Part count: ${dividedMessage.size}, Payload: ${pdu.payload}"
        )
        smsManager.sendMultipartTextMessage(
            pdu.recipientAddress,
            null,
            dividedMessage,
            sentIntents,
            deliveryIntents,
            0
        )
    }

    /**
     * The receiver reads messageId, the part index and the SIM slot from these extras to route the
     * report to the right handler consumer and database row.
     */
    private fun getSentIntent(messageId: String, referenceNumber: Int): PendingIntent {
        val intent = Intent(context, SmsSubmitResultBroadcastReceiver::class.java).apply {
            this.putExtra("messageId", messageId)
            this.putExtra("referenceNumber", referenceNumber)
            this.putExtra("simSlotIndex", simCard.slotIndex)
            // Request codes start at zero again when the process restarts, so the data keeps the
            // intent of each SIM, message and part apart from a pending one of an earlier run.
            this.data = Uri.fromParts("sms", "${simCard.slotIndex}/$messageId", "$referenceNumber")
        }

        // Each call takes a new request code from the shared counter. FLAG_UPDATE_CURRENT replaces
        // extras if a matching intent already exists.
        return PendingIntent.getBroadcast(
            context,
            requestCode++,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun getDeliveryIntent(messageId: String, referenceNumber: Int): PendingIntent {
        val intent = Intent(context, SmsDeliveredBroadcastReceiver::class.java).apply {
            this.putExtra("messageId", messageId)
            this.putExtra("referenceNumber", referenceNumber)
            this.putExtra("simSlotIndex", simCard.slotIndex)
            this.data = Uri.fromParts("sms", "${simCard.slotIndex}/$messageId", "$referenceNumber")
        }

        // A distinct request code per part keeps each part's messageId and referenceNumber extras
        // apart, as in getSentIntent. Mutable, so the platform can add the status report ("pdu",
        // "format") that tells whether the part was delivered.
        return PendingIntent.getBroadcast(
            context,
            requestCode++,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    /**
     * Wraps an incoming SMS for this SIM as a PduSmsDeliver and passes it up through dataReceived
     * on myContext.
     */
    internal suspend fun smsReceiverOnSmsReceived(sms: SmsReceived) = withMyContext {
        val pduSmsDeliver = PduSmsDeliver(
            transferReferenceId = sms.transferReferenceId,
            originatorAddress = sms.originatorAddress,
            recipientAddress = "",
            payload = sms.payload
        )

        dataReceived(pduSmsDeliver)
    }

    //handles both failed and successful submits
    internal suspend fun smsSubmitResultReceiverOnSubmitResult(report: SmsSubmitReport) =
        withMyContext {
            // Every submit report, failed or not, counts one part off the in-flight total.
            outgoingPduCount.decrementAndGet()

            if (!report.isSuccessfullySent) {
                // A failure deletes the row, so reports for the message's other parts find no row,
                // return early and emit nothing. Only the first failure is reported.
                val sms = outgoingSmsDao.delete(report.transferReferenceId) ?: return@withMyContext
                val pdu = createPduSubmitReport(sms, report)
                OzLog.i(logSource, "SMS submit failed. ${logFormatter.format(pdu)}")
                dataReceived(pdu)
            } else {
                val sms = outgoingSmsDao.incrementSubmittedCount(
                    report.transferReferenceId,
                    ZonedDateTime.now()
                )
                    ?: return@withMyContext

                // With 3 parts, submittedCount becomes 1, 2, then 3, and only the third report
                // emits Success. The row stays to track delivery.
                if (sms.submittedCount < sms.numberOfParts)
                    return@withMyContext //abort if not ALL segments submitted successfully

                val pdu = createPduSubmitReport(sms, report)
                OzLog.i(logSource, "SMS submit successful. ${logFormatter.format(pdu)}")
                dataReceived(pdu)
            }
        }

    //handles both failed and successful deliveries
    internal suspend fun smsDeliveredReceiverOnSmsDelivered(report: SmsDeliveryReport) =
        withMyContext {
            // Works like the submit handler. The first failed part deletes the row and emits
            // Failed, and later part reports find no row.
            if (!report.isSuccessfullyDelivered) {
                val sms = outgoingSmsDao.delete(report.transferReferenceId) ?: return@withMyContext
                val pdu = createPduDeliveryReport(sms, report)
                OzLog.i(logSource, "SMS delivery failed. ${logFormatter.format(pdu)}")
                dataReceived(pdu)
            } else {
                val sms = outgoingSmsDao.incrementDeliveredCount(report.transferReferenceId)
                    ?: return@withMyContext

                // With 2 parts, the first success leaves deliveredCount at 1 and returns. The
                // second reaches 2, deletes the row and emits one Success report.
                if (sms.deliveredCount < sms.numberOfParts)
                    return@withMyContext //abort, if not ALL segments delivered successfully

                outgoingSmsDao.delete(sms)
                val pdu = createPduDeliveryReport(sms, report)
                OzLog.i(logSource, "SMS delivery successful. ${logFormatter.format(pdu)}")
                dataReceived(pdu)
            }
        }

    /**
     * Addresses and the reference ID come from the stored row. Status and message come from the
     * report that completed or failed the message.
     */
    private fun createPduSubmitReport(
        outgoingSms: OutgoingSms,
        submitResult: SmsSubmitReport
    ): PduSmsSubmitReport {
        return PduSmsSubmitReport(
            transferReferenceId = outgoingSms.transferReferenceId,
            originatorAddress = outgoingSms.originatorAddress,
            recipientAddress = outgoingSms.recipientAddress,
            status = if (submitResult.isSuccessfullySent) PduSmsSubmitReport.SubmitStatus.Success else PduSmsSubmitReport.SubmitStatus.Failed,
            statusMessage = submitResult.errorMessage
        )
    }

    /**
     * The submit date comes from the stored row, which incrementSubmittedCount updates. The
     * delivery date comes from the report.
     */
    internal fun createPduDeliveryReport(
        outgoingSms: OutgoingSms,
        deliveryResult: SmsDeliveryReport
    ): PduSmsDeliveryReport {
        return PduSmsDeliveryReport(
            transferReferenceId = outgoingSms.transferReferenceId,
            originatorAddress = outgoingSms.originatorAddress,
            recipientAddress = outgoingSms.recipientAddress,
            status = if (deliveryResult.isSuccessfullyDelivered) PduSmsDeliveryReport.DeliveryStatus.Success else PduSmsDeliveryReport.DeliveryStatus.Failed,
            statusMessage = deliveryResult.errorMessage,
            submitDate = outgoingSms.submittedDate,
            deliveryDate = deliveryResult.deliveryDate
        )
    }

    /**
     * Registers the three consumers for this SIM slot before starting the timeout loop. Reports
     * for the slot are routed here only after these registrations.
     */
    override suspend fun performConnect(): ConnectionState {
        registerSmsReceivedReceiver()
        registerSubmitResultReceiver()
        registerDeliveryReportReceiver()

        scheduleTimeoutCheck()

        return ConnectionState.Connected
    }

    /**
     * Cancels the cleanup loop first, then removes this slot's consumers. Later broadcasts for the
     * slot no longer reach this instance.
     */
    override suspend fun performDisconnect() {
        workerJob?.cancel("Disconnect requested.")

        unregisterSmsReceivedReceiver()
        unregisterSubmitResultReceiver()
        unregisterDeliveryReportReceiver()
    }

    private fun registerSmsReceivedReceiver() {
        SmsReceivedHandler.getInstance(context)
            .registerConsumer(simCard.slotIndex, this@ProtocolSmsManager::smsReceiverOnSmsReceived)
    }

    private fun unregisterSmsReceivedReceiver() {
        SmsReceivedHandler.getInstance(context).unregisterConsumer(simCard.slotIndex)
    }

    private fun registerSubmitResultReceiver() {
        SmsSubmitReportHandler.getInstance(context).registerConsumer(
            simCard.slotIndex,
            this@ProtocolSmsManager::smsSubmitResultReceiverOnSubmitResult
        )
    }

    private fun unregisterSubmitResultReceiver() {
        SmsSubmitReportHandler.getInstance(context).unregisterConsumer(simCard.slotIndex)
    }

    private fun registerDeliveryReportReceiver() {
        SmsDeliveryReportHandler.getInstance(context)
            .registerConsumer(
                simCard.slotIndex,
                this@ProtocolSmsManager::smsDeliveredReceiverOnSmsDelivered
            )
    }

    private fun unregisterDeliveryReportReceiver() {
        SmsDeliveryReportHandler.getInstance(context).unregisterConsumer(simCard.slotIndex)
    }

    /**
     * Only PduSmsSubmit is accepted from the layer above, matching the cast in performSendData.
     */
    override fun isSupportedDataTypeFromAbove(data: Any): Boolean {
        return data is PduSmsSubmit
    }

    /**
     * Only Unit is accepted from below.
     */
    override fun isSupportedDataTypeFromBelow(data: Any): Boolean {
        return data is Unit
    }

    /**
     * Runs cleanup at once on connect, then every 24 hours, until the job is cancelled. If myScope
     * is null, no loop starts and workerJob stays null.
     */
    private fun scheduleTimeoutCheck() {
        workerJob = myScope?.launch {
            while (isActive) {
                cleanupTimedOutMessages()
                delay(24.hours.inWholeMilliseconds)
            }
        }
    }

    private suspend fun cleanupTimedOutMessages() {
        //if submit report not sent back into the SEP at all, or if delivery report not sent back either
        val pastDate = ZonedDateTime.now().minusMinutes(DELIVERY_REPORT_TIMEOUT_IN_MINUTES)
        val pendingMessages = outgoingSmsDao.loadUntilSubmitRequestedDate(pastDate)

        for (sms in pendingMessages) {
            // A row whose submittedDate is still epoch 0 is treated as never submitted
            // and gets a submit failure. Any other row gets a delivery failure.
            if (sms.submittedDate.toEpochSecond() == 0L) {
                // The submit handler counts one part off; the other parts that never reported
                // are counted off here.
                outgoingPduCount.addAndGet(sms.submittedCount + 1 - sms.numberOfParts)
                // The synthetic report carries part index 0 and isSuccessfullySent false, so the
                // handler takes its failure branch: it deletes the row and emits a Failed submit
                // report.
                val args = createArgsSubmitFailed(sms)
                smsSubmitResultReceiverOnSubmitResult(args)
            } else {
                // A row with a real submit date gets a failed delivery report through the delivery
                // handler's failure branch.
                val args = createArgsDeliveryFailed(sms)
                smsDeliveredReceiverOnSmsDelivered(args)
            }

            // Deletes the processed row after the handler call.
            outgoingSmsDao.delete(sms)
        }
    }

    /**
     * Builds a failed submit report for the whole message with the current time and a timeout
     * message.
     */
    private fun createArgsSubmitFailed(outgoingSms: OutgoingSms): SmsSubmitReport {
        return SmsSubmitReport(
            simCard.slotIndex,
            outgoingSms.transferReferenceId,
            0,
            false,
            ZonedDateTime.now(),
            "Timed out. No submit reports received for all parts of the message."
        )
    }

    /**
     * Builds a failed delivery report for the whole message with the current time as its date.
     */
    private fun createArgsDeliveryFailed(outgoingSms: OutgoingSms): SmsDeliveryReport {
        return SmsDeliveryReport(
            simCard.slotIndex,
            outgoingSms.transferReferenceId,
            0,
            false,
            ZonedDateTime.now(),
            "Timed out. No delivery reports received for all parts of the message."
        )
    }

    fun isOutgoingSmsPduLimitReached(): Boolean {
        // Strictly greater, so the limit blocks new messages only when 61 or more parts are in
        // flight.
        return outgoingPduCount.get() > OUTGOING_PDU_LIMIT
    }

    /**
     * numberOfParts is the threshold the submit and delivery counts must reach before a Success
     * report is emitted.
     */
    private fun registerOutgoingSms(pdu: PduSmsSubmit, numberOfParts: Int) {
        val sms = OutgoingSms(
            transferReferenceId = pdu.transferReferenceId,
            originatorAddress = pdu.originatorAddress,
            recipientAddress = pdu.recipientAddress,
            numberOfParts = numberOfParts
        )

        outgoingSmsDao.insert(sms)
    }

    /**
     * Undoes the log source references made when logSource was initialised.
     */
    override fun dispose() {
        super.dispose()

        OzSystemLogger.removeReference(SmsReceivedBroadcastReceiver.logSource)
        OzSystemLogger.removeReference(SmsDeliverBroadcastReceiver.logSource)
        OzSystemLogger.removeReference(SmsSubmitResultBroadcastReceiver.logSource)
        OzSystemLogger.removeReference(SmsDeliveredBroadcastReceiver.logSource)
    }
}
