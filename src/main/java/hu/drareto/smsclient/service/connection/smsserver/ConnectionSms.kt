/*
 * Ties one SIM's ProtocolSmsManager to the transaction protocol of a TCP stack that the subclass
 * builds. Connecting subscribes to the SMS manager and reports Connected at once; incoming
 * deliveries and reports are handled in this connection's context, update the sent, failed and
 * received counters and are forwarded through transactionProtocol. A PDU that is rejected, or
 * finds no transaction layer, is saved as JSON in the slot's Room table, and the subclass calls
 * scheduleJobSendStoredPduList to resend those in batches once the peer takes data.
 */
package hu.drareto.smsclient.service.connection.smsserver

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import hu.drareto.smsclient.service.config.SmsServerServiceConfig
import hu.drareto.smsclient.service.connection.Connection
import hu.drareto.smsclient.service.connection.smsserver.database.StoredData
import hu.drareto.smsclient.service.connection.smsserver.database.StoredDataDatabase
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.pojo.SimCard
import hu.drareto.smsclient.service.pojo.SmsTrafficData
import hu.drareto.smsclient.service.protocol.ConnectionState
import hu.drareto.smsclient.service.protocol.PduTransferEventArgs
import hu.drareto.smsclient.service.protocol.ProcessResult
import hu.drareto.smsclient.service.protocol.ProtocolStack
import hu.drareto.smsclient.service.protocol.etx.ProtocolEtx
import hu.drareto.smsclient.service.protocol.smsmanager.ProtocolSmsManager
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSms
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsDeliver
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsDeliveryReport
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsSubmit
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsSubmitReport
import hu.drareto.smsclient.service.protocol.tcpclient.ProtocolTcpClient
import hu.drareto.smsclient.service.protocol.transaction.ProtocolTransaction
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonRedirect
import hu.drareto.smsclient.utils.Event
import java.time.ZonedDateTime
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One SIM's link to the remote application server. Bridges the SMS manager of the SIM and the
 * TCP protocol stack of the subclass; PDUs that can't reach the peer are stored and sent later.
 */
abstract class ConnectionSms(
    protected val context: Context,
    val simCard: SimCard,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    protected val system: String,
    protected val connectionName: String,
    protected val connectionId: String,
    val sendingSmsWhileRoamingEnabled: Boolean,
    logName: String
) : Connection("${connectionName} $logName") {

    companion object {
        /**
         * Up to 20 rows are read per query; the job queries again until the table is empty or a
         * send stops it.
         */
        private const val STORED_PDU_BATCH_SIZE = 20
        private const val ETX: Byte = 0x03
    }

    val namePrefix = "SIM${simCard.slotIndex} "
    val smsManager = ProtocolSmsManager(context, simCard, sendingSmsWhileRoamingEnabled)
    var link: String? = null
    val onLinkChanged = Event<String?>()
    val onRedirect = Event<PduJsonRedirect>()
    val onSmsTrafficDataUpdated = Event<SmsTrafficData>()
    var smsSentCount = 0
        private set
    var smsSendFailedCount = 0
        private set
    var smsReceivedCount = 0
        private set

    abstract val transactionProtocol: ProtocolTransaction?

    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Each SIM slot has its own database, named sim0, sim1 and so on.
     */
    private val storedDataDao = StoredDataDatabase.getDatabase(context, "sim${simCard.slotIndex}").storedDataDao()
    private var jobSendStoredPduList: Job? = null
    /**
     * ZonedDateTime is written as its ISO text and parsed back from it, so stored report times
     * survive the JSON round trip.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(ZonedDateTime::class.java, JsonSerializer<ZonedDateTime> { src, _, _ -> JsonPrimitive(src.toString()) })
        .registerTypeAdapter(ZonedDateTime::class.java, JsonDeserializer { json, _, _ -> ZonedDateTime.parse(json.asString) })
        .create()

    override fun getMyContext(): CoroutineContext = dispatcher

    override suspend fun performConnect(): ConnectionState {
        smsManager.onDataReceived += this::smsManagerOnDataReceived
        smsManager.connect()
        return ConnectionState.Connected
    }

    override suspend fun performDisconnect(reason: String) {
        // The resend job is stopped first, so it does not keep sending while the SMS manager shuts
        // down; the handler added in performConnect is removed last.
        cancelJobSendStoredPduList(reason)
        smsManager.disconnect(reason)
        smsManager.onDataReceived -= this::smsManagerOnDataReceived
    }

    /**
     * TCP at the bottom, ETX framing above it, the JSON transaction layer on top.
     */
    protected fun createProtocolStack(bottom: ProtocolTcpClient, isClient: Boolean): ProtocolStack {
        val stack = ProtocolStack()
        stack.push(bottom)
        stack.push(ProtocolEtx(ETX))
        // The lambda tells the transaction layer whether another outgoing SMS may be taken: it
        // returns false once the SMS manager's outgoing limit is reached.
        stack.push(ProtocolTransaction(username, password, system, connectionName, connectionId, isClient, namePrefix) {
            !smsManager.isOutgoingSmsPduLimitReached()
        })
        return stack
    }

    /**
     * Incoming SMS and reports of the SIM go to the peer; the counters follow the traffic.
     */
    private fun smsManagerOnDataReceived(sender: Any, args: PduTransferEventArgs) =
        scheduleExecuteWithMyContext {
            // Only these three PDU types are handled; any other type is ignored.
            when (val pdu = args.pdu) {
                is PduSmsDeliver -> {
                    smsReceivedCount++
                    callOnSmsTrafficDataUpdated()
                    // The setting is read on each delivery, so toggling forwarding takes effect
                    // without reconnecting; the received counter counts either way.
                    if (SmsServerServiceConfig.getInstance(context).isIncomingSmsForwardingEnabled(simCard.slotIndex))
                        sendToPeer(pdu)
                }

                is PduSmsSubmitReport -> {
                    // A failed submit also sends the peer a Failed delivery report built from the
                    // submit report's status message, so the peer learns that the SMS did not go
                    // out.
                    if (pdu.status == PduSmsSubmitReport.SubmitStatus.Success) {
                        smsSentCount++
                    } else {
                        smsSendFailedCount++
                        sendToPeer(createDeliveryReportFailed(pdu, pdu.statusMessage))
                    }
                    callOnSmsTrafficDataUpdated()
                }

                is PduSmsDeliveryReport -> sendToPeer(pdu)
            }
        }

    private fun callOnSmsTrafficDataUpdated() {
        onSmsTrafficDataUpdated(this, SmsTrafficData(simCard.slotIndex, smsSentCount, smsSendFailedCount, smsReceivedCount))
    }

    /**
     * A PDU that the transaction layer does not take (no peer, not logged in) is stored.
     */
    private suspend fun sendToPeer(pdu: PduSms) {
        val result = transactionProtocol?.sendData(pdu)
        // Only a Rejected result counts as not taken; any other result is treated as delivered and
        // nothing is stored.
        if (result == null || result.result == ProcessResult.Result.Rejected)
            storeData(pdu)
    }

    protected fun storeData(pdu: PduSms) {
        // The simple class name is kept so the resend job can choose the class to decode into.
        storedDataDao.insert(StoredData(pdu.javaClass.simpleName, gson.toJson(pdu)))
        OzLog.i(logSource, "PDU stored for later delivery. $pdu")
    }

    /**
     * Sends the stored PDUs oldest first while the peer takes them.
     */
    protected fun scheduleJobSendStoredPduList() {
        // A call while the job is still active is ignored, so at most one resend loop runs at a
        // time.
        if (jobSendStoredPduList?.isActive == true)
            return

        jobSendStoredPduList = myScope?.launch {
            while (true) {
                val list = storedDataDao.getAll(STORED_PDU_BATCH_SIZE)
                if (list.isEmpty())
                    return@launch

                for (storedData in list) {
                    // Any type other than PduSmsDeliver is decoded as PduSmsDeliveryReport, the
                    // only other type this class stores.
                    val type = if (storedData.type == PduSmsDeliver::class.java.simpleName) PduSmsDeliver::class.java else PduSmsDeliveryReport::class.java
                    val pdu = gson.fromJson(storedData.data, type)
                    // A missing transaction layer or a rejection ends the job and leaves the row
                    // in place, so it is tried first on the next run; a row is deleted only after
                    // it was taken.
                    val result = transactionProtocol?.sendData(pdu) ?: return@launch
                    if (result.result == ProcessResult.Result.Rejected)
                        return@launch

                    // With 45 rows, the loop sends 20, 20 and 5, then the fourth query returns an
                    // empty list and the job ends.
                    storedDataDao.delete(storedData)
                }
            }
        }
    }

    protected fun cancelJobSendStoredPduList(reason: String) {
        jobSendStoredPduList?.cancel(reason)
        jobSendStoredPduList = null
    }

    protected fun createDeliveryReportFailed(pdu: PduSmsSubmit, result: ProcessResult): PduSmsDeliveryReport {
        return createDeliveryReportFailed(pdu, result.transferIdOrErrorMessage)
    }

    /**
     * The reference ID and both addresses are copied from the original PDU, and the same current
     * time fills both timestamp fields.
     */
    private fun createDeliveryReportFailed(pdu: PduSms, errorMessage: String): PduSmsDeliveryReport {
        val now = ZonedDateTime.now()
        return PduSmsDeliveryReport(
            pdu.transferReferenceId,
            pdu.originatorAddress,
            pdu.recipientAddress,
            PduSmsDeliveryReport.DeliveryStatus.Failed,
            errorMessage,
            now,
            now
        )
    }

    override fun dispose() {
        super.dispose()
        smsManager.dispose()
    }
}
