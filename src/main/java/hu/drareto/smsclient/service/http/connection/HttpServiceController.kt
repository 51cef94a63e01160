/*
 * Declares the operations HTTP routes use to start, stop and check the SMS and MCP services,
 * restart the HTTP service, change per-SIM-slot settings, and read status data.
 */
package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.pojo.ApiConnectionInfo
import hu.drareto.smsclient.service.mcp.pojo.SendSmsStatistics

interface HttpServiceController {
    fun startSmsService()
    fun stopSmsService()
    fun isSmsServiceRunning(): Boolean
    fun startMcpService()
    fun stopMcpService()
    fun isMcpServiceRunning(): Boolean
    fun restartHttpService()
    val connectionDetails: List<ApiConnectionInfo>
    fun toggleIncomingSmsForwarding(simSlotIndex: Int, enabled: Boolean)
    fun toggleAllowSmsWhileRoaming(simSlotIndex: Int, enabled: Boolean)
    fun reconnectConnection(simSlotIndex: Int)
    /**
     * Separate from the HTTP statistics that HttpRouteContext reads from its own outgoing queue.
     */
    val mcpSmsStats: Map<Int, SendSmsStatistics>
    val logSourceNames: List<String>
    val mcpEndpoint: String
}
