package hu.drareto.smsclient.receiver.smsreceived

import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import android.telephony.SubscriptionManager
import hu.drareto.smsclient.receiver.manager.StaticBroadcastReceiver
import hu.drareto.smsclient.service.connection.smsserver.database.StoredDataDatabase
import hu.drareto.smsclient.service.http.webhook.WebhookDispatcherHolder
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.UUID

abstract class SmsReceivedBroadcastReceiverAbstract() : StaticBroadcastReceiver(NAME) {
    companion object {
        const val NAME = "SmsReceived"
    }

    /**
     * SupervisorJob stops one failed launch from cancelling the scope for later broadcasts.
     */
    private val scope = CoroutineScope(SupervisorJob())

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive off the main thread; finish runs in finally so it is
        // released even when receive throws.
        val pendingResult = goAsync()
        scope.launch(Dispatchers.Default) {
            try {
                receive(context, intent)
            } catch (e: Throwable) {
                OzLog.wtf(logSource, e.message ?: "Error occurred but no message provided.")
            }
            finally {
                pendingResult.finish()
            }
        }
    }

    private fun receive(context: Context, intent: Intent) {
        val messageId = getMessageId(intent)
        val smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        // The sender comes from the first PDU only. An empty array throws here, and the catch
        // below logs it.
        val originatorAddress = smsMessages[0].originatingAddress ?: ""
        val payload = getPayload(smsMessages)
        val simSlotIndex = getSimSlotIndex(context, intent)

        OzLog.d(logSource, "SMS received on SIM${simSlotIndex}. Message ID: $messageId, PDU count: ${smsMessages.size}")
        WebhookDispatcherHolder.dispatcher?.dispatchIncomingMessage(messageId, originatorAddress, payload,
            intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1).takeIf { it >= 0 }, simSlotIndex)
        sendToSubscribers(context, intent, SmsReceived(simSlotIndex, messageId, originatorAddress, payload))
    }

    private fun getSimSlotIndex(context: Context, intent: Intent): Int {
        val simSlotIndexFromIntent = intent.getIntExtra(SubscriptionManager.EXTRA_SLOT_INDEX, -1)
        // -1 means the extra is absent, so slot 0 is still accepted.
        if (simSlotIndexFromIntent > -1) {
            return simSlotIndexFromIntent
        }

        // No SIM slot index in the intent: look up the active subscription by its ID instead
        val subscriptionIdOfCurrentSmsReceivedIntent = getSubscriptionId(intent)
        val subscriptionManager =
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // This is null when the subscription is not active, which raises an error that onReceive
        // logs.
        val simSlotIndexBySubscriptionId = subscriptionManager.getActiveSubscriptionInfo(subscriptionIdOfCurrentSmsReceivedIntent)?.simSlotIndex
        return simSlotIndexBySubscriptionId
            ?: error("Failed to determine which SIM card the incoming SMS belongs to.")
    }

    private fun getSubscriptionId(intent: Intent): Int {
        val subscriptionId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1)
        // A negative value, including the -1 default, means the extra is missing.
        if (subscriptionId < 0) {
            error("Failed to determine which SIM card the incoming SMS belongs to.")
        }

        return subscriptionId
    }

    private fun getMessageId(intent: Intent): String {
        intent.getLongExtra("messageId", -1)

        // The message ID from the intent is not used; a random UUID serves as the ID
        return UUID.randomUUID().toString()
    }

    private fun getPayload(smsMessages: Array<SmsMessage>): String {
        // Multipart bodies are joined in PDU order with no separator, e.g. "Hel" + "lo" gives
        // "Hello".
        return smsMessages.joinToString("") { sms -> sms.messageBody }
    }

    private fun getPduFormat(intent: Intent): String {
        val pduFormat = intent.getStringExtra("format")
        if (pduFormat.isNullOrBlank()) {
            error("Failed to get the raw PDU format from SMS received intent.")
        }

        return pduFormat
    }

    override fun saveToDatabase(context: Context, intent: Intent, data: Any) {
        val simSlotIndex = getSimSlotIndex(context, intent)
        // Each SIM has its own database, e.g. "sim0" or "sim1", selected by the slot found again
        // from the intent.
        val db = StoredDataDatabase.getDatabase(context, "sim${simSlotIndex}")
        db.smsReceivedDao().insert(data as SmsReceived)
    }

    abstract val logSource: OzLogSource

}
