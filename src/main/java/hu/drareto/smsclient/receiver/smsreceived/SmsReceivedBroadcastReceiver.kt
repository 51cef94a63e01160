package hu.drareto.smsclient.receiver.smsreceived

import hu.drareto.smsclient.service.log.OzLogSource

class SmsReceivedBroadcastReceiver : SmsReceivedBroadcastReceiverAbstract() {
    companion object {
        val logSource = OzLogSource("BR[SmsReceived]")
    }

    /**
     * The tag lives in the companion so it can be reached without an instance.
     */
    override val logSource = Companion.logSource
}
