/*
 * Turns bound-service messaging into state and events for the HTTP layer. bind() sets up both
 * ServiceConnections. Each onServiceConnected keeps the service Messenger, registers the matching
 * client Messenger and publishes a status. From then on SmsHandler and McpHandler receive the
 * service updates, store them in the fields and publish them on eventBus. A service counts as
 * running only while its Messenger is held, so status changes come from the connection callbacks
 * and not from the start or stop calls.
 */
package hu.drareto.smsclient.service.http

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.service.SmsServerService
import hu.drareto.smsclient.service.http.connection.HttpEvent
import hu.drareto.smsclient.service.http.connection.HttpEventBus
import hu.drareto.smsclient.service.http.connection.HttpServiceController
import hu.drareto.smsclient.service.http.pojo.ApiConnectionInfo
import hu.drareto.smsclient.service.http.pojo.ApiServiceStatus
import hu.drareto.smsclient.service.mcp.McpServerService
import hu.drareto.smsclient.service.mcp.pojo.McpApiEndpointInfo
import hu.drareto.smsclient.service.mcp.pojo.McpApiEndpointSimStatsUpdate
import hu.drareto.smsclient.service.mcp.pojo.SendSmsStatistics
import hu.drareto.smsclient.service.pojo.AllowSmsWhileRoamingChangeRequest
import hu.drareto.smsclient.service.pojo.ConnectionItemDetails
import hu.drareto.smsclient.service.pojo.IncomingSmsForwardingChangeRequest
import hu.drareto.smsclient.service.pojo.SimSlotIndex
import java.util.concurrent.ConcurrentHashMap

/**
 * Talks to SmsServerService and McpServerService as a bound client does: binds without creating
 * them, registers for their updates and keeps the last ones, and sends them their Messenger
 * codes. [restart] restarts the HTTP service itself.
 */
class HttpServiceControllerImpl(private val context: Context, private val restart: () -> Unit) : HttpServiceController {
    /**
     * While null, updates are still stored in the fields, but no event is published.
     */
    var eventBus: HttpEventBus? = null
    /**
     * Read only by startMcpService, which adds it as an extra when not null, so it must be set
     * before that call to reach the service.
     */
    var licenseInfo: LicenseInfo? = null

    /**
     * Both client handlers run on the main looper, so every incoming update is handled on the main
     * thread, one message at a time.
     */
    private val smsClientMessenger = Messenger(SmsHandler(Looper.getMainLooper()))
    private val mcpClientMessenger = Messenger(McpHandler(Looper.getMainLooper()))

    @Volatile private var smsMessenger: Messenger? = null
    @Volatile private var mcpMessenger: Messenger? = null
    /**
     * Holds the latest info per SIM slot index, so a later update for the same slot replaces the
     * earlier one. It can be read concurrently through connectionDetails while a handler writes
     * it.
     */
    private val connectionsBySlot = ConcurrentHashMap<Int, ApiConnectionInfo>()

    @Volatile override var logSourceNames: List<String> = emptyList()
        private set
    /**
     * Replaced whole by either MCP message, so whichever of an endpoint update or a SIM stats
     * update came last wins.
     */
    @Volatile override var mcpSmsStats: Map<Int, SendSmsStatistics> = emptyMap()
        private set
    /**
     * Empty until the first endpoint update, and emptied again when the MCP service disconnects.
     */
    @Volatile override var mcpEndpoint: String = ""
        private set

    /**
     * A new sorted list is built on each read. For example, slots stored as 1 then 0 come back as
     * 0, 1.
     */
    override val connectionDetails: List<ApiConnectionInfo>
        get() = connectionsBySlot.values.sortedBy { it.simSlotIndex }

    /**
     * Until a connection is made, every send is dropped and both services report not running.
     */
    fun bind() {
        // Flags 0: binding never creates a service; it connects once the service runs.
        context.bindService(Intent(context, SmsServerService::class.java), smsConnection, 0)
        context.bindService(Intent(context, McpServerService::class.java), mcpConnection, 0)
    }

    /**
     * Unregistering comes first, while the Messengers are still held. runCatching swallows the
     * IllegalArgumentException that unbindService throws for a connection that was never bound.
     */
    fun unbind() {
        send(smsMessenger, SmsServerService.MSG_CLIENT_UNREGISTER, smsClientMessenger)
        send(mcpMessenger, McpServerService.MSG_CLIENT_UNREGISTER, mcpClientMessenger)
        runCatching { context.unbindService(smsConnection) }
        runCatching { context.unbindService(mcpConnection) }
    }

    /**
     * This only starts the service. The running flag turns true once the earlier bind connects,
     * because a bind with flags 0 waits for the service to exist.
     */
    override fun startSmsService() {
        context.startService(Intent(context, SmsServerService::class.java))
    }

    /**
     * Asks the service itself to stop over its Messenger; this does nothing when not bound.
     */
    override fun stopSmsService() = send(smsMessenger, SmsServerService.MSG_SERVICE_STOP, smsClientMessenger)

    override fun isSmsServiceRunning(): Boolean = smsMessenger != null

    /**
     * The license goes along as an intent extra only when licenseInfo has been set.
     */
    override fun startMcpService() {
        val intent = Intent(context, McpServerService::class.java)
        licenseInfo?.let { intent.putExtra(McpServerService.EXTRA_LICENSE_INFO, it) }
        context.startService(intent)
    }

    override fun stopMcpService() = send(mcpMessenger, McpServerService.MSG_SERVICE_STOP, mcpClientMessenger)

    override fun isMcpServiceRunning(): Boolean = mcpMessenger != null

    override fun restartHttpService() = restart()

    /**
     * The slot index and the flag travel in the message data Bundle.
     */
    override fun toggleIncomingSmsForwarding(simSlotIndex: Int, enabled: Boolean) = send(
        smsMessenger, SmsServerService.MSG_INCOMING_SMS_FORWARDING_CHANGE, smsClientMessenger,
        IncomingSmsForwardingChangeRequest(simSlotIndex, enabled).toBundle()
    )

    override fun toggleAllowSmsWhileRoaming(simSlotIndex: Int, enabled: Boolean) = send(
        smsMessenger, SmsServerService.MSG_ALLOW_SMS_WHILE_ROAMING_CHANGE, smsClientMessenger,
        AllowSmsWhileRoamingChangeRequest(simSlotIndex, enabled).toBundle()
    )

    override fun reconnectConnection(simSlotIndex: Int) = send(
        smsMessenger, SmsServerService.MSG_RETRY_CONNECTION, smsClientMessenger, SimSlotIndex(simSlotIndex).toBundle()
    )

    // Messages are dropped while the service is not bound, as MainActivity does.
    private fun send(messenger: Messenger?, what: Int, replyTo: Messenger, data: android.os.Bundle? = null) {
        messenger ?: return
        val message = Message.obtain(null, what)
        message.replyTo = replyTo
        if (data != null) message.data = data
        // If the remote process has died, the RemoteException is ignored and the message is lost.
        try {
            messenger.send(message)
        } catch (_: RemoteException) {
        }
    }

    /**
     * Snapshot of both running flags and the current endpoint. The third value is true on every
     * call.
     */
    private fun publishStatus() {
        eventBus?.publish(HttpEvent.Status(ApiServiceStatus(isSmsServiceRunning(), isMcpServiceRunning(), true, mcpEndpoint)))
    }

    private val smsConnection = object : ServiceConnection {
        // Registering right after connecting gives the service smsClientMessenger as replyTo. The
        // status published afterwards reports the SMS service as running.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            smsMessenger = Messenger(service)
            send(smsMessenger, SmsServerService.MSG_CLIENT_REGISTER, smsClientMessenger)
            publishStatus()
        }

        // Called when the service process goes away. ConnectionsCleared is published before the
        // status, so clients drop the per-slot data and then see the service as stopped.
        override fun onServiceDisconnected(name: ComponentName) {
            smsMessenger = null
            connectionsBySlot.clear()
            eventBus?.publish(HttpEvent.ConnectionsCleared)
            publishStatus()
        }
    }

    private val mcpConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mcpMessenger = Messenger(service)
            send(mcpMessenger, McpServerService.MSG_CLIENT_REGISTER, mcpClientMessenger)
            publishStatus()
        }

        // The endpoint is reset so the status carries an empty one, but mcpSmsStats keeps its last
        // value.
        override fun onServiceDisconnected(name: ComponentName) {
            mcpMessenger = null
            mcpEndpoint = ""
            publishStatus()
        }
    }

    /**
     * Message codes not listed here are ignored. Each details update publishes the whole sorted
     * list, not only the slot that changed.
     */
    private inner class SmsHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SmsServerService.MSG_DETAILS_UPDATE -> {
                    // A Bundle that fromBundle cannot read returns null and ends handling without
                    // any change.
                    val details = ConnectionItemDetails.fromBundle(msg.data) ?: return
                    connectionsBySlot[details.simSlotIndex] = details.toApiConnectionInfo()
                    eventBus?.publish(HttpEvent.Connections(connectionDetails))
                }

                SmsServerService.MSG_DETAILS_CLEAR -> {
                    connectionsBySlot.clear()
                    eventBus?.publish(HttpEvent.ConnectionsCleared)
                }

                SmsServerService.MSG_LOG_SOURCE_NAMES -> {
                    // If the array under "data" is missing, this returns before assigning, so the
                    // earlier names and the event are both kept back.
                    logSourceNames = msg.data.getStringArray("data")?.toList() ?: return
                    eventBus?.publish(HttpEvent.LogSources(logSourceNames))
                }
            }
        }
    }

    private inner class McpHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                McpServerService.MSG_ENDPOINT_UPDATE -> {
                    val info = McpApiEndpointInfo.fromBundle(msg.data) ?: return
                    mcpEndpoint = info.endpointUrl
                    // An endpoint update also replaces the stats, but only the endpoint is
                    // published. A SIM stats update publishes only the stats.
                    mcpSmsStats = info.sendSmsStatsBySubId
                    eventBus?.publish(HttpEvent.McpEndpoint(mcpEndpoint))
                }

                McpServerService.MSG_SIM_STATS_UPDATE -> {
                    val update = McpApiEndpointSimStatsUpdate.fromBundle(msg.data) ?: return
                    mcpSmsStats = update.sinceMcpServerStartSendSmsStatsBySubId
                    eventBus?.publish(HttpEvent.McpSmsStats(mcpSmsStats))
                }
            }
        }
    }
}

/**
 * Copies field by field; only the roaming flag changes name, from isSendingSmsWhileRoamingEnabled
 * to allowSmsWhileRoaming.
 */
private fun ConnectionItemDetails.toApiConnectionInfo() = ApiConnectionInfo(
    simSlotIndex = simSlotIndex,
    displayName = displayName,
    number = number,
    host = host,
    port = port,
    username = username,
    link = link,
    smsSentCount = smsSentCount,
    smsSendFailedCount = smsSendFailedCount,
    smsReceivedCount = smsReceivedCount,
    isIncomingSmsForwardingEnabled = isIncomingSmsForwardingEnabled,
    allowSmsWhileRoaming = isSendingSmsWhileRoamingEnabled,
    isClient = isClient,
)
