/*
 * Reports a ConnectionSmsClient sender as "Connecting..." through smsServerOnLinkChanged; other
 * senders are ignored.
 */
package hu.drareto.smsclient.service

import hu.drareto.smsclient.service.connection.smsserver.ConnectionSmsClient

fun SmsServerService.notifyConnecting(sender: Any) {
        val client = (sender as? ConnectionSmsClient) ?: return
        smsServerOnLinkChanged(client, "Connecting...")
    }
