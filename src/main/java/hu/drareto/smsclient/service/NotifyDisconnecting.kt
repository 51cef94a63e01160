/*
 * Reports a ConnectionSmsClient sender as "Disconnecting..." through smsServerOnLinkChanged; any
 * other sender type is ignored without notice.
 */
package hu.drareto.smsclient.service

import hu.drareto.smsclient.service.connection.smsserver.ConnectionSmsClient

fun SmsServerService.notifyDisconnecting(sender: Any) {
        val client = (sender as? ConnectionSmsClient) ?: return
        smsServerOnLinkChanged(client, "Disconnecting...")
    }
