/*
 * Receiver that reuses SmsReceivedBroadcastReceiverAbstract unchanged except for the log source it
 * reports under.
 */
package hu.drareto.smsclient.receiver.smsdeliver

import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedBroadcastReceiverAbstract
import hu.drareto.smsclient.service.log.OzLogSource

class SmsDeliverBroadcastReceiver : SmsReceivedBroadcastReceiverAbstract() {
    companion object {
        val logSource = OzLogSource("BR[SmsDeliver]")
    }
    /**
     * Every instance returns the one companion-held source instead of building its own.
     */
    override val logSource: OzLogSource = Companion.logSource
}
