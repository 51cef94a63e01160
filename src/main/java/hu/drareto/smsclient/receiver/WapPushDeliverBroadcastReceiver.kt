/*
 * Receives WAP push (MMS) deliveries and only logs that they are dropped. It works out which SIM
 * slot got the message, first from the slot extra and failing that through the subscription id.
 * Any failure on that path is caught in onReceive and falls back to a log line without the slot.
 */
package hu.drareto.smsclient.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SubscriptionManager
import android.util.Log

class WapPushDeliverBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "OZ_BR[WapPushDeliver]"
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Throws IllegalStateException when neither the slot extra nor an active subscription
            // identifies the SIM.
            val simSlotIndex = getSimSlotIndex(context, intent)

            Log.w(TAG, "MMS message received on SIM$simSlotIndex. It is dropped because MMS messaging is not supported.")
        } catch (ex: Throwable) {
            Log.w(TAG, "MMS message received. It is dropped because MMS messaging is not supported.")
        }
    }

    private fun getSimSlotIndex(context: Context, intent: Intent): Int {
            // A default of -1 marks the extra as absent, and slot 0 is accepted because the check
            // is greater than -1.
            var simSlotIndex = intent.getIntExtra(SubscriptionManager.EXTRA_SLOT_INDEX, -1)

            // if the slot index extra is present, we already know which SIM card received the message
            // otherwise the subscription has to be queried to find out which SIM card received it
            if (simSlotIndex > -1) {
                return simSlotIndex
            }

            val subscriptionId = getSubscriptionId(intent)
            val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // Returns null when the subscription is not active, and the next check turns that into
            // an exception.
            val activeSubscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionId)

            if (activeSubscriptionInfo == null) {
                throw IllegalStateException("Failed to determine which SIM card the incoming SMS belongs to.")
            }

            simSlotIndex = activeSubscriptionInfo.simSlotIndex

            return simSlotIndex
    }

    private fun getSubscriptionId(intent: Intent): Int
    {
        val subscriptionId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1)
        // A missing extra reads as -1, and any negative id is rejected before the subscription
        // manager is queried.
        if (subscriptionId < 0) {
            throw IllegalStateException("Failed to determine which SIM card the incoming SMS belongs to.")
        }
        return subscriptionId
    }
}
