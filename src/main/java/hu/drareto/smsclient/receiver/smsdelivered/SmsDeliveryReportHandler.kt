package hu.drareto.smsclient.receiver.smsdelivered

import android.content.Context

import hu.drareto.smsclient.receiver.manager.BroadcastReceiverManager
import hu.drareto.smsclient.service.connection.smsserver.database.StoredDataDatabase

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SmsDeliveryReportHandler(private val context: Context) {
    /**
     * SupervisorJob keeps one failing consumer from cancelling the other launched deliveries; the
     * empty exception handler keeps a failing call from crashing the process.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, _ -> })
    private val consumers: MutableMap<Int, (suspend (SmsDeliveryReport) -> Unit)?> = mutableMapOf()

    private fun reportReceived(report: Any) {
        if (report !is SmsDeliveryReport) {
            throw IllegalStateException("Incoming data is not a delivery report.")
        }

        // Off the main thread, which Room refuses; the lock keeps a registration from reading the
        // stored reports between the check and the save.
        scope.launch(Dispatchers.Default) {
            val consumer = synchronized(consumers) {
                val consumer = getConsumer(report.simSlotIndex)

                // With no consumer for this slot, the report is kept until one registers.
                if (consumer == null) {
                    saveToDatabase(report.simSlotIndex, report)
                }
                consumer
            } ?: return@launch

            consumer(report)
        }
    }
    private fun saveToDatabase(simSlotIndex: Int, report: SmsDeliveryReport) {
        // Each slot has its own database, e.g. slot 1 uses "sim1".
        StoredDataDatabase.getDatabase(context, "sim$simSlotIndex").deliveryReportDao().insert(report)
    }

    private fun processReports(simSlotIndex: Int, consumer: suspend (SmsDeliveryReport) -> Unit) {
        val deliveryReportDao = StoredDataDatabase.getDatabase(context, "sim$simSlotIndex").deliveryReportDao()
        // Read on the calling thread before the coroutine starts.
        val reports = deliveryReportDao.getAll()

        scope.launch(Dispatchers.Default) {

            for (report in reports) {
                if (!isActive) { break }

                consumer(report)
                // Deleted only after the consumer returns, so a report whose consumer throws or is
                // cancelled stays stored for the next registration.
                deliveryReportDao.delete(report)
            }
        }
    }
    fun registerConsumer(simSlotIndex: Int, consumer: suspend (SmsDeliveryReport) -> Unit) {
        synchronized(consumers) {
            if (consumers.containsKey(simSlotIndex)) {
                throw IllegalStateException("Consumer is already registered with SIM slot index $simSlotIndex.")
            }
            consumers[simSlotIndex] = consumer

            // Read under the lock, so reports stored before registration are replayed while new
            // reports already go straight to the consumer.
            processReports(simSlotIndex, consumer)
        }
    }

    fun unregisterConsumer(simSlotIndex: Int) {
        synchronized(consumers) {
            consumers.remove(simSlotIndex)
        }
    }

    private fun getConsumer(simSlotIndex: Int): (suspend (SmsDeliveryReport) -> Unit)? {
        return synchronized(consumers) {
            consumers[simSlotIndex]
        }
    }

    fun start() {
        BroadcastReceiverManager.registerHandler(SmsDeliveredBroadcastReceiver.NAME, ::reportReceived)
    }
    fun stop() {
        BroadcastReceiverManager.unregisterHandler(SmsDeliveredBroadcastReceiver.NAME)
    }

    companion object {
        private var instance: SmsDeliveryReportHandler? = null

        /**
         * Get the shared instance of the SMS delivery report handler.
         * If the shared instance doesn't exist yet, this will call the constructor.
         * This function is thread safe.
         *
         * @return The instance of the SMS delivery handler.
         */
        fun getInstance(context: Context): SmsDeliveryReportHandler {
            instance?.let { return it }

            return synchronized(this) {
                // Checked again under the lock so racing first callers share one instance.
                instance ?: SmsDeliveryReportHandler(context).also { instance = it }
            }
        }
    }
}
