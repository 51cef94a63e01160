/*
 * Reconnects the requested SIM slot with its stored client configuration and roaming flag; that
 * configuration must exist, or the !! throws.
 */
package hu.drareto.smsclient.service

import hu.drareto.smsclient.service.pojo.SimSlotIndex

fun SmsServerService.retryConnection(req: SimSlotIndex) {
            reconnectSMSClient(
                req.simSlotIndex,
                config.getConfigClient(req.simSlotIndex)!!,
                config.isSendingSmsWhileRoamingEnabled(req.simSlotIndex),
                "User requested reconnection.",
            )
        }
