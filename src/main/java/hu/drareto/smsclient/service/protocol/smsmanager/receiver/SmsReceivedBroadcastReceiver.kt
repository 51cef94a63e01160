/*
 * Listens for incoming SMS broadcasts on behalf of one SimCard and turns each accepted broadcast
 * into a single SmsReceivedEventArgs raised through onSmsReceived. onReceive calls goAsync and
 * hands the work to a coroutine on Dispatchers.Default, so the broadcast stays open until the
 * finally block finishes it. receive first drops broadcasts meant for another SIM, then reads the
 * PDUs, joins their bodies into one payload and fires the event. Any exception on that path is
 * logged with OzLog.wtf and not rethrown.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import android.telephony.SubscriptionManager
import hu.drareto.smsclient.service.SimCard
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.protocol.smsmanager.receiver.args.SmsReceivedEventArgs
import hu.drareto.smsclient.utils.EventAsync
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SmsReceivedBroadcastReceiver(private val simCard: SimCard) : BroadcastReceiver() {
    /**
     * SupervisorJob keeps a failure in one launched broadcast job from cancelling the scope or the
     * jobs of other broadcasts.
     */
    private val scope = CoroutineScope(SupervisorJob())

    val onSmsReceived = EventAsync<SmsReceivedEventArgs>()
    val logSource = OzLogSource("BR[SmsReceived]")

    override fun onReceive(context: Context, intent: Intent) {
        // The PendingResult keeps the broadcast alive after onReceive returns, and it must be
        // finished once. The finally block below does this whether receive returns, returns early
        // or throws.
        val result = goAsync()

        scope.launch(Dispatchers.Default) {
            try {
                receive(context, intent)
            }
            catch (exception: Throwable) {
                // This also catches the IllegalStateException from isBelongToSimCard and an empty
                // PDU array, so a bad intent is logged and the broadcast still completes.
                OzLog.wtf(logSource, exception.message ?: "Error occurred but no message provided.")
            }
            finally {
                result.finish()
            }
        }
    }

    private suspend fun receive(context: Context, intent: Intent) {
        // A broadcast for another SIM is ignored silently, with no log and no event.
        if (!isBelongToSimCard(intent)) {
            return
        }

        val messageId = getMessageId(intent)
        // A multipart SMS arrives as several PDUs, which give one SmsMessage each, in array order.
        val smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent)

        OzLog.d(logSource, "SMS received on SIM${simCard.slotIndex}. Message ID: $messageId, PDU count: ${smsMessages.size}")

        val payload = getPayload(smsMessages)
        // The sender is taken from the first part only, and a null address becomes an empty
        // string.
        val args = SmsReceivedEventArgs(messageId, smsMessages[0].originatingAddress ?: "", payload)
        // Handlers run inside this coroutine on Dispatchers.Default, before result.finish() is
        // called.
        onSmsReceived(this, args)
    }

    /**
     * The first extras key that is either the slot index or the subscription index decides the
     * result, so the check follows key iteration order. For example, extras holding
     * EXTRA_SLOT_INDEX = 1 give false when simCard.slotIndex is 0. The method throws if extras are
     * null or neither key is present.
     */
    private fun isBelongToSimCard(intent: Intent): Boolean {
        for (key in intent.extras?.keySet() ?: throw IllegalStateException("Failed to determine which SIM card the incoming SMS belongs to.")) {
            if (key == SubscriptionManager.EXTRA_SLOT_INDEX) {
                return intent
                    .getIntExtra(SubscriptionManager.EXTRA_SLOT_INDEX, -1)
                    .let { receivedSlotIndex ->
                        receivedSlotIndex == simCard.slotIndex
                    }
            }
            else if (key == SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX) {
                return intent
                    .getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1)
                    .let { receivedSubscriptionId ->
                        receivedSubscriptionId == simCard.subscriptionId
                    }
            }
        }

        throw IllegalStateException("Failed to determine which SIM card the incoming SMS belongs to.")
    }

    /**
     * The long extra is read but let discards it, so every call returns a new random UUID that
     * does not depend on the intent.
     */
    private fun getMessageId(intent: Intent): String =
        intent
            .getLongExtra("messageId", -1)
            .let { UUID.randomUUID().toString() }

    /**
     * Returns the "format" extra, and throws if it is null or blank, so the !! cannot fail.
     */
    private fun getPduFormat(intent: Intent): String =
        intent
            .getStringExtra("format")
            .apply {
                if (this.isNullOrBlank()) {
                    throw IllegalStateException("Failed to get the raw PDU format from SMS received intent.")
                }
            }!!

    /**
     * Part bodies are joined with no separator. For example, "Hel" and "lo" give "Hello".
     */
    private fun getPayload(smsMessages: Array<SmsMessage>): String =
        smsMessages
            .joinToString(
                separator = "",
                transform = { part ->
                    part.messageBody
                }
            )
}
