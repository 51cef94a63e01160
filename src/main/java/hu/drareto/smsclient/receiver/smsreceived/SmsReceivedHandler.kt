/*
 * Routes each received SMS broadcast to the consumer registered for its SIM slot, and stores it in
 * that slot's Room database when no consumer is registered. start hooks smsReceived into
 * BroadcastReceiverManager, and each delivery checks the consumer map under its lock, then either
 * saves the SMS or forwards it. registerConsumer adds a consumer and replays that slot's stored
 * SMS to it.
 */
package hu.drareto.smsclient.receiver.smsreceived

import android.content.Context

import hu.drareto.smsclient.receiver.manager.BroadcastReceiverManager
import hu.drareto.smsclient.service.connection.smsserver.database.StoredDataDatabase

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SmsReceivedHandler(private val context: Context) {
    /**
     * SupervisorJob keeps one failing consumer call from cancelling the scope and later
     * deliveries; the empty exception handler keeps a failing call from crashing the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, _ -> })
    /**
     * Holds at most one consumer per SIM slot, and the map itself is the lock for every read and
     * write.
     */
    private val consumers = mutableMapOf<Int, suspend (SmsReceived) -> Unit>()

    private fun smsReceived(sms: Any) {
        // A payload of any other type throws here, on the delivering thread, before any coroutine
        // starts.
        val smsReceived = if (sms is SmsReceived) { sms } else { throw IllegalStateException("Incoming data is not a received SMS.") }
        // Off the main thread, which Room refuses; the lock keeps a registration from reading the
        // stored SMS between the check and the save.
        scope.launch(Dispatchers.Default) {
            val consumer = synchronized(consumers) {
                val consumer = getConsumer(smsReceived.simSlotIndex)
                if (consumer == null) {
                    // Keep the SMS until a consumer registers for this SIM slot
                    saveToDatabase(smsReceived.simSlotIndex, smsReceived)
                }
                consumer
            } ?: return@launch
            // The consumer is called outside the lock, so a slow consumer delays neither
            // registrations nor other deliveries.
            consumer.invoke(sms)
        }
    }

    private fun saveToDatabase(simSlotIndex: Int, sms: SmsReceived) {
        // Each slot has its own database named from the index, so slot 1 gives "sim1".
        val database = StoredDataDatabase.getDatabase(context, "sim$simSlotIndex")
        database.smsReceivedDao().insert(sms)
    }

    private fun processSmses(simSlotIndex: Int, consumer: suspend (SmsReceived) -> Unit) {
        val database = StoredDataDatabase.getDatabase(context, "sim$simSlotIndex")
        val dao = database.smsReceivedDao()
        val all = dao.getAll()
        // Each SMS is deleted only after its consumer returns, so if the consumer throws, that SMS
        // and all later ones stay stored.
        scope.launch(Dispatchers.Default) {
            for (sms in all) {
                if (!isActive) {
                    break
                }
                consumer.invoke(sms)
                dao.delete(sms)
            }
        }
    }

    fun registerConsumer(simSlotIndex: Int, consumer: suspend (SmsReceived) -> Unit) {
        synchronized(consumers) {
            if (consumers.containsKey(simSlotIndex)) {
                // A second registration for the same slot is refused, so unregisterConsumer must
                // come first.
                throw IllegalStateException("Consumer is already registered with SIM slot index $simSlotIndex.")
            }
            consumers[simSlotIndex] = consumer

            // The stored list is read under the lock, so every SMS saved before this registration
            // is in it, while later deliveries already find the consumer.
            processSmses(simSlotIndex, consumer)
        }
    }

    fun unregisterConsumer(simSlotIndex: Int) {
        synchronized(consumers) {
            // Later deliveries for this slot are stored again, but a replay already running keeps
            // using the removed consumer.
            consumers.remove(simSlotIndex)
        }
    }

    private fun getConsumer(simSlotIndex: Int): (suspend (SmsReceived) -> Unit)? {
        synchronized(consumers) {
            return consumers[simSlotIndex]
        }
    }

    fun start() {
        BroadcastReceiverManager.registerHandler(SmsReceivedBroadcastReceiverAbstract.NAME) { smsReceived(it) }
    }

    fun stop() {
        BroadcastReceiverManager.unregisterHandler(SmsReceivedBroadcastReceiverAbstract.NAME)
    }

    companion object {
        private var instance: SmsReceivedHandler? = null

        fun getInstance(context: Context): SmsReceivedHandler {
            val instance = instance
            if (instance != null) {
                return instance
            }

            // The second check under the lock makes concurrent first callers share one handler.
            synchronized (this) {
                val doubleCheck = this.instance
                if (doubleCheck != null) {
                    return doubleCheck
                }

                val newInstance = SmsReceivedHandler(context)
                this.instance = newInstance

                return newInstance
            }
        }
    }
}
