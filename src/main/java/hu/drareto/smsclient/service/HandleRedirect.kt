/*
 * Turns a redirect PDU from a connection client into a new client configuration from its host,
 * port and credentials, then reconnects that client's SIM slot with it.
 */
package hu.drareto.smsclient.service

import hu.drareto.smsclient.service.config.SmsServiceConfigClient
import hu.drareto.smsclient.service.connection.smsserver.ConnectionSmsClient
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonRedirect

fun SmsServerService.handleRedirect(sender: Any, data: PduJsonRedirect) {
        // Other senders are ignored, because the slot index comes from the client's SIM card.
        val client = (sender as? ConnectionSmsClient) ?: return
        val config = SmsServiceConfigClient(data.host, data.port, data.username, data.password)
        // Only the exact type "permanent" is saved; any other value reconnects without saving.
        val makePersistent = (data.type == "permanent")
        // A permanent redirect is stored as this slot's client configuration
        if (makePersistent) {
            this.config.setConfigClient(client.simCard.slotIndex, config)
            this.config.setIsClient(client.simCard.slotIndex, true)
        }
        reconnectSMSClient(
            client.simCard.slotIndex,
            config,
            this.config.isSendingSmsWhileRoamingEnabled(client.simCard.slotIndex),
            "Redirected.",
        )
    }
