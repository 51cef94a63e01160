/*
 * Reports a ConnectionSmsClient's disconnection through smsServerOnLinkChanged, with the QR-code
 * expiry message when its login failed and "Disconnected." otherwise; other senders are ignored.
 */
package hu.drareto.smsclient.service

import hu.drareto.smsclient.service.connection.smsserver.ConnectionSmsClient

fun SmsServerService.notifyDisconnected(sender: Any) {
        val client = (sender as? ConnectionSmsClient) ?: return
        if (client.isLoginFailed) {
            smsServerOnLinkChanged(client, "The QR code has expired.")
        } else {
            smsServerOnLinkChanged(client, "Disconnected.")
        }

    }
