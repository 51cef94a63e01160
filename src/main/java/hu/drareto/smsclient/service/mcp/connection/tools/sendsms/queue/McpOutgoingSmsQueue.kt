package hu.drareto.smsclient.service.mcp.connection.tools.sendsms.queue

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.mcp.pojo.SendSmsStatistics
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sends SMS one at a time, in the order they were put, through the SmsManager of each item's
 * subscription, and waits for the sent result of every part. A failed attempt is repeated up to
 * maxRetry times, retryIntervalSeconds apart. Used by the send_sms MCP tool and the HTTP send
 * route; each owner has its own queue and so its own statistics.
 */
@SuppressLint("MissingPermission")
class McpOutgoingSmsQueue(private val context: Context) {

    enum class QueueItemStatus {
        PENDING,
        SUCCESS,
        FAILED,
        CANCELLED
    }

    /**
     * The part counters describe the latest attempt only; attempt counts from 1.
     */
    class QueueItem(
        val id: String,
        val subscriptionId: Int,
        val recipientAddress: String,
        val text: String,
        val maxRetry: Int,
        val retryIntervalSeconds: Int
    ) {
        var status = QueueItemStatus.PENDING
        var attempt = 0
        var totalParts = 0
        var completedParts = 0
        var successfulParts = 0
        var failedParts = 0
        var isCancelled = false
        var lastErrorMessage: String? = null

        internal val finalResult = CompletableDeferred<QueueItem>()
        internal var attemptResult = CompletableDeferred<Unit>()
    }

    val logSource = OzLogSource("Queue[outgoing-sms#${instanceCount.incrementAndGet()}]")

    /**
     * Successful and failed final results per subscription id, since this queue was created.
     */
    val statistics: Map<Int, SendSmsStatistics>
        get() = statisticsBySubscriptionId.toMap()

    private val statisticsBySubscriptionId = ConcurrentHashMap<Int, SendSmsStatistics>()
    private val unfinishedItems = ConcurrentHashMap<String, QueueItem>()
    private val requestCode = AtomicInteger()
    private val channel = Channel<QueueItem>(Channel.UNLIMITED)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Runs on the main thread. Results of an earlier attempt of the same item are ignored.
     */
    private val sentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val item = unfinishedItems[intent?.getStringExtra(EXTRA_ITEM_ID)] ?: return
            if (intent?.getIntExtra(EXTRA_ATTEMPT, 0) != item.attempt) return

            synchronized(item) {
                item.completedParts++
                if (resultCode == Activity.RESULT_OK) {
                    item.successfulParts++
                } else {
                    item.failedParts++
                    item.lastErrorMessage = "Sending failed with result code $resultCode"
                }
                if (item.completedParts >= item.totalParts) item.attemptResult.complete(Unit)
            }
        }
    }

    init {
        ContextCompat.registerReceiver(context, sentReceiver, IntentFilter(ACTION_SMS_SENT), ContextCompat.RECEIVER_NOT_EXPORTED)

        scope.launch {
            for (item in channel) process(item)
        }
    }

    /**
     * Suspends until the item has a final status: SUCCESS, FAILED after all retries, or
     * CANCELLED when the queue is disposed first.
     */
    suspend fun putAndWait(
        subscriptionId: Int,
        recipientAddress: String,
        text: String,
        maxRetry: Int,
        retryIntervalSeconds: Int
    ): QueueItem {
        val item = QueueItem(UUID.randomUUID().toString(), subscriptionId, recipientAddress, text, maxRetry, retryIntervalSeconds)
        unfinishedItems[item.id] = item
        channel.send(item)
        return item.finalResult.await()
    }

    private suspend fun process(item: QueueItem) {
        while (true) {
            sendAttempt(item)
            if (item.failedParts == 0 && item.lastErrorMessage == null) {
                item.status = QueueItemStatus.SUCCESS
                break
            }
            if (item.attempt > item.maxRetry) {
                item.status = QueueItemStatus.FAILED
                break
            }
            OzLog.i(logSource, "Send attempt ${item.attempt} of message ${item.id} failed: ${item.lastErrorMessage}. Retrying in ${item.retryIntervalSeconds} s.")
            delay(item.retryIntervalSeconds * 1000L)
        }

        OzLog.i(logSource, "Message ${item.id} finished with status ${item.status} after ${item.attempt} attempt(s).")
        statisticsBySubscriptionId.compute(item.subscriptionId) { _, statistics ->
            val current = statistics ?: SendSmsStatistics()
            if (item.status == QueueItemStatus.SUCCESS) {
                current.copy(sentSuccessfullyCount = current.sentSuccessfullyCount + 1)
            } else {
                current.copy(sentFailedCount = current.sentFailedCount + 1)
            }
        }
        unfinishedItems.remove(item.id)
        item.finalResult.complete(item)
    }

    /**
     * An exception while handing the message to SmsManager fails the attempt as a whole.
     */
    private suspend fun sendAttempt(item: QueueItem) {
        synchronized(item) {
            item.attempt++
            item.attemptResult = CompletableDeferred()
            item.totalParts = 0
            item.completedParts = 0
            item.successfulParts = 0
            item.failedParts = 0
            item.lastErrorMessage = null
        }

        try {
            val smsManager = getSmsManager(item.subscriptionId)
            val parts = smsManager.divideMessage(item.text)
            item.totalParts = parts.size
            val sentIntents = ArrayList(parts.map { getSentIntent(item) })

            smsManager.sendMultipartTextMessage(item.recipientAddress, null, parts, sentIntents, null)
            item.attemptResult.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            item.lastErrorMessage = e.message ?: e.javaClass.simpleName
        }
    }

    private fun getSmsManager(subscriptionId: Int): SmsManager {
        // As in ProtocolSmsManager: getSmsManagerForSubscriptionId is deprecated from API 31 (S).
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        } else {
            context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
        }
    }

    /**
     * One PendingIntent per part, each with its own request code, so their extras stay apart.
     */
    private fun getSentIntent(item: QueueItem): PendingIntent {
        val intent = Intent(ACTION_SMS_SENT).apply {
            setPackage(context.packageName)
            putExtra(EXTRA_ITEM_ID, item.id)
            putExtra(EXTRA_ATTEMPT, item.attempt)
        }

        return PendingIntent.getBroadcast(
            context,
            requestCode.incrementAndGet(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Items still waiting or sending are answered as CANCELLED.
     */
    fun dispose() {
        channel.close()
        scope.cancel()
        runCatching { context.unregisterReceiver(sentReceiver) }

        unfinishedItems.values.forEach { item ->
            item.isCancelled = true
            item.status = QueueItemStatus.CANCELLED
            item.finalResult.complete(item)
        }
        unfinishedItems.clear()
    }

    companion object {
        private const val ACTION_SMS_SENT = "hu.drareto.smsclient.action.MCP_OUTGOING_SMS_SENT"
        private const val EXTRA_ITEM_ID = "hu.drareto.smsclient.extra.MCP_OUTGOING_SMS_ITEM_ID"
        private const val EXTRA_ATTEMPT = "hu.drareto.smsclient.extra.MCP_OUTGOING_SMS_ATTEMPT"

        private val instanceCount = AtomicInteger()
    }
}
