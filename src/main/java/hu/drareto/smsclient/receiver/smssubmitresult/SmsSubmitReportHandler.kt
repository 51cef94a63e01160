package hu.drareto.smsclient.receiver.smssubmitresult

import android.content.Context
import hu.drareto.smsclient.receiver.manager.BroadcastReceiverManager
import hu.drareto.smsclient.service.connection.smsserver.database.StoredDataDatabase
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SmsSubmitReportHandler(private val context: Context) {
    /**
     * SupervisorJob keeps one failing consumer call from cancelling other deliveries; the empty
     * exception handler keeps a failing call from crashing the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, _ -> })
    private val consumers = mutableMapOf<Int, (suspend (SmsSubmitReport) -> Unit)>()

    internal fun reportReceived(report: Any) {
        if(report !is SmsSubmitReport)
            throw java.lang.IllegalStateException("Incoming data is not a submit report.")

        // Off the main thread, which Room refuses; the lock keeps a registration from reading the
        // stored reports between the check and the save.
        scope.launch(Dispatchers.Default) {
            val consumer = synchronized(consumers) {
                val consumer = getConsumer(report.simSlotIndex)

                if(consumer == null) {
                    saveToDatabase(report.simSlotIndex, report)
                }
                consumer
            } ?: return@launch

            consumer(report)
        }
    }

    private fun saveToDatabase(simSlotIndex : Int, report : SmsSubmitReport) {
        // Each SIM slot has its own database, e.g. "sim0" for slot 0.
        val database = StoredDataDatabase.getDatabase(context, "sim$simSlotIndex")
        database.submitReportDao().insert(report)
    }

    // Delivers reports stored while no consumer was registered, deleting each once handled.
    private fun sendReceivedResults(simSlotIndex : Int, consumer : suspend (SmsSubmitReport) -> Unit) {
        val database = StoredDataDatabase.getDatabase(context, "sim$simSlotIndex")
        val dao = database.submitReportDao()
        val list = dao.getAll()

        scope.launch(Dispatchers.Default) {
            list.forEach {
                // Once the scope is cancelled, delivery stops and the remaining reports stay
                // stored.
                if (!isActive)
                    return@launch

                consumer(it)
                // Deleted only after the consumer returns, so a report whose consumer throws stays
                // stored and is delivered again on the next registration.
                dao.delete(it)
            }
        }
    }

    fun registerConsumer(simSlotIndex : Int, consumer : suspend (SmsSubmitReport) -> Unit) {
        synchronized(consumers) {
            // One consumer per slot; unregister before replacing it.
            if (consumers.containsKey(simSlotIndex))
                throw IllegalStateException("Consumer is already registered with SIM slot index $simSlotIndex.")

            consumers[simSlotIndex] = consumer

            // Stored reports are read after the consumer is in the map and under the lock, so
            // reports arriving from now on go straight to it instead of the database.
            sendReceivedResults(simSlotIndex, consumer)
        }
    }

    fun unregisterConsumer(simSlotIndex : Int) {
        synchronized(consumers) {
            consumers.remove(simSlotIndex)
        }
    }

    private fun getConsumer(simSlotIndex: Int) : (suspend (SmsSubmitReport) -> Unit)? {
        synchronized(consumers) {
            return consumers[simSlotIndex]
        }
    }

    fun start() {
        BroadcastReceiverManager.registerHandler(SmsSubmitResultBroadcastReceiver.NAME, ::reportReceived)
    }

    fun stop() {
        BroadcastReceiverManager.unregisterHandler(SmsSubmitResultBroadcastReceiver.NAME)
    }

    companion object
    {
        private var instance : SmsSubmitReportHandler? = null

        // Only the first Context creates the instance; later ones are ignored.
        fun getInstance(context: Context) : SmsSubmitReportHandler = instance ?: synchronized(this) {
            instance ?: SmsSubmitReportHandler(context).also {
                instance = it
            }
        }
    }
}
