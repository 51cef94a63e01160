/*
 * Runs an MCP server as a foreground service. Each start command or license-change broadcast
 * cancels any pending start, disconnects the running ConnectionMcpServer and builds a new one from
 * the config JSON and LicenseInfo carried by the intent. Bound clients reach it through a
 * Messenger and register reply messengers, which then receive endpoint updates (URL, auth, CORS,
 * per-SIM counts) and SIM statistics updates. Send counts reported by the server are turned into
 * deltas, added to totals persisted through McpServerStatisticsRepository, and used at the next
 * start to work out how much of a licensed SMS limit remains. lifecycleMutex guards the current
 * server, the stop flag and the network callback registration, while statisticsMutex guards the
 * totals and the last since-start snapshot.
 */
package hu.drareto.smsclient.service.mcp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import hu.drareto.smsclient.MainActivity
import hu.drareto.smsclient.R
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.service.mcp.config.McpServerConfig
import hu.drareto.smsclient.service.mcp.connection.ConnectionMcpServer
import hu.drareto.smsclient.service.mcp.pojo.McpApiEndpointInfo
import hu.drareto.smsclient.service.mcp.pojo.McpApiEndpointSimStatsUpdate
import hu.drareto.smsclient.service.mcp.pojo.SendSmsStatistics
import hu.drareto.smsclient.service.mcp.statistics.McpServerStatistics
import hu.drareto.smsclient.service.mcp.statistics.McpServerStatisticsRepository
import hu.drareto.smsclient.utils.NotificationIdManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import java.net.Inet4Address
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The service is both started and bound. onStartCommand drives the server, and onBind hands out
 * the Messenger, and both paths share the fields declared at the bottom.
 */
class McpServerService : Service() {
    // region Override functions
    override fun onCreate() {
        super.onCreate()

        // The handler runs on the main looper, so client register, unregister and stop messages
        // are handled on the main thread, while server work runs in serviceScope.
        serviceHandler = ServiceHandler(mainLooper)
        serviceMessenger = Messenger(serviceHandler)
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        statisticsRepository = McpServerStatisticsRepository(applicationContext)

        // Registered once per service instance. The registered flag inside makes any repeat call
        // do nothing.
        registerLicenseInfoReceiver()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Every binding gets the same Messenger. A client still has to send MSG_CLIENT_REGISTER
        // with a replyTo before it receives any updates.
        return serviceMessenger.binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start command, but the channel ID is fixed, so creating it again
        // updates the existing channel instead of adding a second one.
        createNotificationChannel()

        // The service enters the foreground before the asynchronous start is launched. The text is
        // replaced once the server is running.
        startForeground(NOTIFICATION_ID, buildNotification("Starting MCP server"))

        scheduleStart(intent)

        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterLicenseInfoReceiver()
        // If a start is still connecting, cancelling it makes its post-connect check count it as
        // stopped, so it disposes its own server.
        pendingStartJob?.cancel()

        stopForeground(STOP_FOREGROUND_REMOVE)

        // runBlocking holds the main thread until the server is disconnected and disposed. If
        // stopSystemAsync already ran, the stop flag makes this call do nothing.
        runBlocking { stopSystem("Service destroyed.") }

        // The scope is cancelled last, after the blocking stop, so endpoint or statistics updates
        // launched after this point never start.
        serviceScope.cancel()
    }
    // endregion

    // region Lifecycle functions
    private fun scheduleStart(intent: Intent?) {
        // Only one start can be pending, so a second start command or license broadcast supersedes
        // the first.
        pendingStartJob?.cancel()
        // Clearing the flag re-arms stopSystem and keeps the new start from being treated as
        // stopped at its startup check.
        serviceStopRequested = false

        pendingStartJob =
            serviceScope.launch {
                // Unlike stopSystem, this call does not set serviceStopRequested, so the start
                // below can still publish its server.
                val hadExistingServer = stopCurrentServer("Restart requested.")
                // The pause happens only on a restart. A first start with no server goes straight
                // to startSystem, while a restart waits 2,000 ms after disposing the old server.
                if (hadExistingServer) delay(RESTART_DELAY_MS)

                startSystem(intent)
            }
    }

    private suspend fun startSystem(intent: Intent?) {
        // Both values come from intent extras. A null intent yields the default config and no
        // license.
        val config = loadConfig(intent)
        val licenseInfo = loadLicenseInfo(intent)

        // Loaded on every start, so without a license the first report adds to the stored totals
        // instead of replacing them.
        statisticsMutex.withLock { statistics = statisticsRepository.load(MCP_SERVER_ID) }

        // A missing license gives -1, and any negative limit is passed on as -1. Otherwise the
        // remaining count is the limit minus every successful send in the stored totals, summed
        // across all SIMs.
        val sendSmsLimit = licenseInfo?.unrestrictedSmsLimit ?: -1
        val remainingSendSmsLimit =
            when {
                sendSmsLimit < 0 -> -1

                else -> {
                    // Example: a limit of 100 with stored successes of 40 on SIM 1 and 70 on SIM 2
                    // gives 100 - 110 = -10, which is coerced to 0. With 30 and 20 the result is
                    // 50.
                    val usedSendSmsCount =
                        statisticsMutex.withLock {
                            statistics = statisticsRepository.load(MCP_SERVER_ID)

                            statistics.sendSmsStatsBySubId.toMap().values.sumOf { it.sentSuccessfullyCount }
                        }
                    (sendSmsLimit - usedSendSmsCount).coerceAtLeast(0)
                }
            }

        // The new server reports counts since its own start. Clearing the snapshot keeps its first
        // report from being diffed against the previous server's numbers.
        statisticsMutex.withLock { lastSinceStartStatsBySubId = emptyMap() }

        val mcpServer =
            ConnectionMcpServer(
                context = applicationContext,
                config = config,
                licenseInfo = licenseInfo,
                remainingSendSmsLimit = remainingSendSmsLimit,
            )
        // Every report the server passes here goes through handleSendSmsStatisticsChanged. That
        // method adds only the change since the previous report to the persisted totals.
        mcpServer.sendSmsStatisticsChanged = { sendSmsStatsBySubscriptionId ->
            handleSendSmsStatisticsChanged(sendSmsStatsBySubscriptionId)
        }
        mcpServer.connect()

        // A failed first connect is cleaned up under NonCancellable, so disconnect and dispose
        // finish even if this start job was cancelled meanwhile. The whole service then stops
        // itself.
        if (!mcpServer.isConnectedOrConnecting) {
            withContext(NonCancellable) {
                mcpServer.disconnect("Initial connection failed.")
                mcpServer.dispose()
            }
            stopSelf()
            return
        }

        // This updates the foreground notification posted in onStartCommand, using the same
        // NOTIFICATION_ID, instead of adding another notification.
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(
            NOTIFICATION_ID,
            buildNotification("MCP server is running.\n${mcpServer.getEndpointUrl()}"),
        )

        // A stop can arrive while connect() is running. The flag is checked under lifecycleMutex,
        // and if it is set the new server is never published and is disposed below. Only servers
        // that pass this check become connectionMcpServer. NonCancellable lets a start job that
        // is cancelled while waiting for the lock still reach the check, and a cancelled start job
        // counts as stopped.
        val startJob = currentCoroutineContext().job
        val stoppedDuringStartup =
            withContext(NonCancellable) {
                lifecycleMutex.withLock {
                    when {
                        serviceStopRequested || startJob.isCancelled -> true

                        else -> {
                            // Publishing the server, announcing the endpoint and subscribing to
                            // network changes all happen under the lock. So stopSystem either sees
                            // this server and tears it down, or runs first and makes this check
                            // fail.
                            connectionMcpServer = mcpServer
                            sendMessageEndpointUpdate()
                            subscribeToNetworkChangesIfNeeded()
                            false
                        }
                    }
                }
            }

        // This is reached only when a stop won the race. The server was never published, so
        // nothing else holds it and it is torn down here.
        if (stoppedDuringStartup) {
            withContext(NonCancellable) {
                mcpServer.disconnect("Stopped during startup.")
                mcpServer.dispose()
            }
        }
    }

    /**
     * Called for MSG_SERVICE_STOP on the main thread. Cancelling the pending start first means a
     * start still waiting out its restart delay never connects.
     */
    private fun stopSystemAsync() {
        pendingStartJob?.cancel()

        serviceScope.launch {
            stopSystem("Stop requested.")
            // stopSelf comes after the stop, so the stopSystem call in onDestroy finds the flag
            // already set and returns without doing anything.
            stopSelf()
        }
    }

    private suspend fun stopSystem(reason: String) {
        val mcpServer =
            lifecycleMutex.withLock {
                when {
                    // A second stop gets null here, so this path disconnects and disposes each
                    // server at most once.
                    serviceStopRequested -> null

                    else -> {
                        serviceStopRequested = true
                        // Network callbacks are dropped in the same locked step that takes the
                        // server, so the registration ends together with the server it reports
                        // for.
                        unsubscribeFromNetworkChangesIfNeeded()
                        connectionMcpServer.also { connectionMcpServer = null }
                    }
                }
            }

        // Teardown runs outside the lock so other lock holders do not wait on disconnect.
        // NonCancellable lets it finish inside onDestroy or a cancelled job.
        withContext(NonCancellable) {
            mcpServer?.apply {
                disconnect(reason)
                dispose()
            }
        }
    }

    /**
     * Teardown for restarts. It takes the current server, if there is one, without marking the
     * service as stopped, and returns whether there was one so scheduleStart knows whether to
     * wait.
     */
    private suspend fun stopCurrentServer(reason: String): Boolean {
        val mcpServer =
            lifecycleMutex.withLock {
                unsubscribeFromNetworkChangesIfNeeded()
                connectionMcpServer.also { connectionMcpServer = null }
            }

        if (mcpServer == null) return false

        withContext(NonCancellable) {
            mcpServer.disconnect(reason)
            mcpServer.dispose()
        }

        // This is cleared only when a server was actually stopped. startSystem clears it again
        // before wiring up the new server.
        statisticsMutex.withLock { lastSinceStartStatsBySubId = emptyMap() }

        return true
    }
    // endregion

    // region Send messages function
    private fun sendMessageEndpointUpdate(network: Network? = null) {
        // Does nothing when no server is published, for example before startup passes its check or
        // after a stop.
        val mcpServer = connectionMcpServer ?: return
        // The host is resolved on the calling thread before launching, from the network a callback
        // reported or else from the active network.
        val hostName = getHostName(network)
        serviceScope.launch {
            val globalSendSmsStatsBySubscriptionId =
                statisticsMutex.withLock { statistics.sendSmsStatsBySubId.toMutableMap() }
            // CORS is reported as enabled only when it is switched on and at least one allowed
            // origin is configured. An empty origin list shows as disabled.
            val mcpApiEndpointInfo =
                McpApiEndpointInfo(
                    mcpServerId = MCP_SERVER_ID,
                    endpointUrl = mcpServer.getEndpointUrl(hostName),
                    basicAuthEnabled = mcpServer.config.basicAuthEnabled,
                    basicAuthUsername = mcpServer.config.basicAuthUsername,
                    basicAuthPassword = mcpServer.config.basicAuthPassword,
                    corsEnabled = mcpServer.config.corsEnabled && mcpServer.config.corsAllowedOrigins.isNotEmpty(),
                    sendSmsStatsBySubId = mcpServer.sendSmsStatisticsBySubscriptionId.toMutableMap(),
                    globalSendSmsStatsBySubId = globalSendSmsStatsBySubscriptionId,
                )

            sendMessage(what = MSG_ENDPOINT_UPDATE, data = mcpApiEndpointInfo.toBundle())
        }
    }

    private fun getHostName(network: Network?): String? {
        // Only Ethernet or Wi-Fi networks yield a host. On any other transport, or with no network
        // at all, the host is null.
        val selectedNetwork = network ?: connectivityManager.activeNetwork

        if (!isCompatibleNetwork(selectedNetwork)) return null

        return getInetAddress(selectedNetwork)
    }

    private fun isCompatibleNetwork(network: Network?): Boolean {
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return true
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true

        return false
    }

    private fun getInetAddress(network: Network?): String? {
        val linkProperties = connectivityManager.getLinkProperties(network) ?: return null

        // Takes the first non-loopback IPv4 link address. A network with only IPv6 or loopback
        // addresses gives null.
        return linkProperties.linkAddresses
            .map { linkAddress -> linkAddress.address }
            .find { inetAddress -> !inetAddress.isLoopbackAddress && inetAddress is Inet4Address }
            ?.let { (it as Inet4Address).hostAddress }
    }

    private fun sendMessage(
        what: Int,
        data: Bundle,
    ) {
        // The loop runs over a copy so dead messengers can be removed from the live set during
        // iteration.
        activityMessengers.toMutableSet().forEach { messenger ->
            try {
                // A new Message is obtained for each client because a Message that is already
                // queued cannot be enqueued again. All of these messages share the same Bundle.
                val message = serviceHandler.obtainMessage(what).apply { this.data = data }
                messenger.send(message)
            } catch (_: RemoteException) {
                // A RemoteException is treated as a dead client, so its messenger is dropped and
                // never retried.
                activityMessengers.remove(messenger)
            }
        }
    }
    // endregion

    // region Helper functions
    private fun loadConfig(intent: Intent?): McpServerConfig {
        // Missing, blank or unparseable JSON all fall back to a default McpServerConfig. Unknown
        // keys are skipped instead of failing the parse.
        val config =
            intent
                ?.getStringExtra(EXTRA_MCP_SERVER_CONFIG_JSON)
                ?.takeIf { it.isNotBlank() }
                ?.let { configJson ->
                    runCatching { Json { ignoreUnknownKeys = true }.decodeFromString<McpServerConfig>(configJson) }
                        .getOrElse { McpServerConfig() }
                } ?: McpServerConfig()

        return config
    }

    private fun loadLicenseInfo(intent: Intent?): LicenseInfo? {
        // The safe cast returns null when the extra is missing or of another type, and startSystem
        // then uses a limit of -1.
        val licenseInfo =
            intent?.getSerializableExtra(EXTRA_LICENSE_INFO) as? LicenseInfo

        return licenseInfo
    }

    /**
     * Rebuilds a start intent after a license change, taking the config from the running server
     * (re-encoded as JSON) and the license from the broadcast. Without a running server or a
     * LicenseInfo extra it returns null, and the restart then runs with the default config and no
     * license.
     */
    private fun buildRestartIntent(intent: Intent?): Intent? {
        val config = connectionMcpServer?.config ?: return null
        val configJson = Json.encodeToString(config)
        val licenseInfo = loadLicenseInfo(intent) ?: return null

        val restartIntent = Intent(this, McpServerService::class.java)
        restartIntent.putExtra(EXTRA_MCP_SERVER_CONFIG_JSON, configJson)
        restartIntent.putExtra(EXTRA_LICENSE_INFO, licenseInfo)

        return restartIntent
    }

    /**
     * Receives the server's since-start counts per subscription ID. Example: previous {1: 5 ok/1
     * failed} and current {1: 7/1, 2: 2/0} give delta {1: 2/0, 2: 2/0}, so stored totals {1:
     * 100/3} become {1: 102/3, 2: 2/0} and are saved.
     */
    internal fun handleSendSmsStatisticsChanged(sendSmsStatsBySubscriptionId: Map<Int, SendSmsStatistics>) {
        serviceScope.launch {
            val globalBySubId =
                statisticsMutex.withLock {
                    val deltaStatistics =
                        calculateStatisticsDelta(
                            previous = lastSinceStartStatsBySubId,
                            current = sendSmsStatsBySubscriptionId,
                        )

                    statistics =
                        statistics.copy(
                            sendSmsStatsBySubId =
                                mergeStatistics(
                                    global = statistics.sendSmsStatsBySubId,
                                    current = deltaStatistics,
                                ).toMap(),
                        )
                    // The snapshot is stored after the merge so the next report is diffed against
                    // this one. Without it, every report would be added in full again.
                    lastSinceStartStatsBySubId = sendSmsStatsBySubscriptionId.toMap()

                    // Saved under the same lock as the merge, so reports are persisted in the
                    // order they were merged.
                    statisticsRepository.save(MCP_SERVER_ID, statistics)

                    statistics.sendSmsStatsBySubId.toMap()
                }

            // Clients receive both the server's since-start counts and the merged totals, followed
            // by a full endpoint update that carries them again.
            sendMessage(
                what = MSG_SIM_STATS_UPDATE,
                data =
                    McpApiEndpointSimStatsUpdate(
                        mcpServerId = MCP_SERVER_ID,
                        sinceMcpServerStartSendSmsStatsBySubId = sendSmsStatsBySubscriptionId,
                        globalSendSmsStatsBySubId = globalBySubId,
                    ).toBundle(),
            )
            sendMessageEndpointUpdate()
        }
    }
    // endregion

    // region BroadcastReceivers
    private val licenseInfoReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context?,
                intent: Intent?,
            ) {
                if (intent?.action != ACTION_LICENSE_INFO_CHANGED) return

                val notificationManager = getSystemService(NotificationManager::class.java)
                // onReceive runs on the main thread, like onStartCommand, so pendingStartJob is
                // only replaced from that thread.
                notificationManager.notify(NOTIFICATION_ID, buildNotification("Restarting MCP server..."))

                val restartIntent = buildRestartIntent(intent)
                scheduleStart(restartIntent)
            }
        }
    // endregion

    // region Network callback
    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            // Availability and link-change events pass their own network, so the host comes from
            // that network even when it is not the active one.
            override fun onAvailable(network: Network) {
                sendMessageEndpointUpdate(network)
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties,
            ) {
                sendMessageEndpointUpdate(network)
            }

            // After a loss, the host is looked up again from whatever network is active now, which
            // may give null.
            override fun onLost(network: Network) {
                sendMessageEndpointUpdate()
            }

            override fun onUnavailable() {
                sendMessageEndpointUpdate()
            }
        }

    /**
     * The flag prevents a second registration of the same callback, which ConnectivityManager
     * rejects. Callers hold lifecycleMutex.
     */
    private fun subscribeToNetworkChangesIfNeeded() {
        if (networkCallbackRegistered) return

        // Adding two transport types makes the request match a network that has either Ethernet or
        // Wi-Fi.
        val networkRequest =
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)

        networkCallbackRegistered = true
    }

    private fun unsubscribeFromNetworkChangesIfNeeded() {
        if (!networkCallbackRegistered) return

        // Failures are swallowed and the flag is cleared anyway, so a later subscribe can register
        // again.
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }

        networkCallbackRegistered = false
    }

    private fun registerLicenseInfoReceiver() {
        if (licenseInfoReceiverRegistered) return

        val intentFilter = IntentFilter(ACTION_LICENSE_INFO_CHANGED)

        when {
            // From Android 13 on, the receiver is registered as not exported, so it receives only
            // broadcasts from this app or the system. sendLicenseInfoChangedBroadcast targets the
            // app's own package.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                registerReceiver(licenseInfoReceiver, intentFilter, RECEIVER_NOT_EXPORTED)

            else -> registerReceiver(licenseInfoReceiver, intentFilter)
        }

        licenseInfoReceiverRegistered = true
    }

    private fun unregisterLicenseInfoReceiver() {
        if (!licenseInfoReceiverRegistered) return

        runCatching { unregisterReceiver(licenseInfoReceiver) }
        licenseInfoReceiverRegistered = false
    }
    // endregion

    // region Notifications functions
    private fun buildNotification(content: String): Notification {
        // Tapping the notification opens MainActivity. Apps targeting Android 12 or later must
        // state mutability, so FLAG_IMMUTABLE is set.
        val notificationPendingIntent =
            PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // VISIBILITY_SECRET keeps this notification off a secure lock screen.
        val notification =
            Notification.Builder(this, NOTIFICATION_CHANNEL_ID_SERVICE)
                .setContentTitle("MCP server")
                .setContentText(content)
                .setContentIntent(notificationPendingIntent)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setColor(getColor(R.color.red))
                .setSmallIcon(R.drawable.ic_drareto)
                .build()

        return notification
    }

    private fun createNotificationChannel() {
        val channelName = getString(R.string.channel_name)
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Low importance with no sound or badge. Because the channel ID is fixed, later calls
        // reuse the same channel.
        val notificationChannel =
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID_SERVICE,
                channelName,
                NotificationManager.IMPORTANCE_LOW,
            )

        with(notificationChannel) {
            setShowBadge(false)
            setSound(null, null)
        }

        notificationManager.createNotificationChannel(notificationChannel)
    }
    // endregion

    // region Companion object
    companion object {
        /**
         * Taken once when the companion is initialised, so every notification and the
         * PendingIntent request code of this service use it.
         */
        private val NOTIFICATION_ID = NotificationIdManager.getNextFixedId()
        private const val NOTIFICATION_CHANNEL_ID_SERVICE = "mcp_service"
        const val EXTRA_MCP_SERVER_CONFIG_JSON = "hu.drareto.smsclient.extra.MCP_SERVER_CONFIG_JSON"
        const val EXTRA_LICENSE_INFO = "hu.drareto.smsclient.extra.LICENSE_INFO"
        const val ACTION_LICENSE_INFO_CHANGED = "hu.drareto.smsclient.action.LICENSE_INFO_CHANGED"

        /**
         * Codes 0 to 2 are sent by clients to this service. Codes 10 and 11 are sent back to
         * registered clients.
         */
        const val MSG_SERVICE_STOP = 0
        const val MSG_CLIENT_REGISTER = 1
        const val MSG_CLIENT_UNREGISTER = 2
        const val MSG_ENDPOINT_UPDATE = 10
        const val MSG_SIM_STATS_UPDATE = 11

        /**
         * The key for the persisted statistics and the ID carried in every message payload.
         */
        private const val MCP_SERVER_ID = "mcp0"
        private const val RESTART_DELAY_MS = 2_000L

        fun sendLicenseInfoChangedBroadcast(
            context: Context,
            licenseInfo: LicenseInfo,
        ) {
            val licenseInfoChangedIntent = Intent(ACTION_LICENSE_INFO_CHANGED)
            // Delivery is limited to this app's package, which matches the non-exported receiver
            // registered in onCreate.
            licenseInfoChangedIntent.setPackage(context.packageName)
            licenseInfoChangedIntent.putExtra(EXTRA_LICENSE_INFO, licenseInfo)
            context.sendBroadcast(licenseInfoChangedIntent)
        }

        /**
         * Computes the per-subscription difference between two since-start snapshots, and only IDs
         * present in current appear. A count that drops, for example from 7 to 3, gives 0 instead
         * of -4, so merged totals only grow.
         */
        private fun calculateStatisticsDelta(
            previous: Map<Int, SendSmsStatistics>,
            current: Map<Int, SendSmsStatistics>,
        ): Map<Int, SendSmsStatistics> {
            val deltaStatistics =
                buildMap {
                    current.forEach { (subscriptionId, currentStatistics) ->
                        val previousStatistics = previous[subscriptionId]
                        val successfulDelta =
                            (currentStatistics.sentSuccessfullyCount - (previousStatistics?.sentSuccessfullyCount ?: 0))
                                .coerceAtLeast(0)
                        val failedDelta =
                            (currentStatistics.sentFailedCount - (previousStatistics?.sentFailedCount ?: 0))
                                .coerceAtLeast(0)

                        put(
                            subscriptionId,
                            SendSmsStatistics(
                                sentSuccessfullyCount = successfulDelta,
                                sentFailedCount = failedDelta,
                            ),
                        )
                    }
                }

            return deltaStatistics.toMap()
        }

        /**
         * Adds each delta onto the stored totals. An ID with no stored entry takes its delta as
         * is, and an ID absent from the delta keeps its total.
         */
        private fun mergeStatistics(
            global: Map<Int, SendSmsStatistics>,
            current: Map<Int, SendSmsStatistics>,
        ): Map<Int, SendSmsStatistics> {
            val mergedStatistics =
                global.toMutableMap().apply {
                    current.forEach { (subscriptionId, currentStatistics) ->
                        val existing = this[subscriptionId]
                        this[subscriptionId] =
                            when (existing) {
                                null -> currentStatistics
                                else ->
                                    SendSmsStatistics(
                                        sentSuccessfullyCount =
                                            existing.sentSuccessfullyCount + currentStatistics.sentSuccessfullyCount,
                                        sentFailedCount = existing.sentFailedCount + currentStatistics.sentFailedCount,
                                    )
                            }
                    }
                }

            return mergedStatistics.toMap()
        }
        // endregion
    }

    // Service members
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())

    // Registered on the main thread and sent to and pruned from worker coroutines.
    private val activityMessengers = CopyOnWriteArraySet<Messenger>()
    /**
     * Guards connectionMcpServer, serviceStopRequested and the network callback registration
     * across start and stop coroutines.
     */
    private val lifecycleMutex = Mutex()
    /**
     * Guards statistics and lastSinceStartStatsBySubId. It is taken by the start, stop, report and
     * endpoint-update paths.
     */
    private val statisticsMutex = Mutex()

    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var statisticsRepository: McpServerStatisticsRepository
    private lateinit var serviceHandler: Handler
    private lateinit var serviceMessenger: Messenger

    private var connectionMcpServer: ConnectionMcpServer? = null
    private var statistics: McpServerStatistics = McpServerStatistics()
    /**
     * The last since-start counts seen from the current server, used as the baseline for the next
     * delta. It is emptied whenever a server is replaced.
     */
    private var lastSinceStartStatsBySubId: Map<Int, SendSmsStatistics> = emptyMap()

    /**
     * Replaced only by scheduleStart on the main thread, and cancelled by stop and destroy.
     */
    private var pendingStartJob: Job? = null
    private var networkCallbackRegistered = false
    private var licenseInfoReceiverRegistered = false
    /**
     * Set by stopSystem and cleared only by scheduleStart. It blocks a repeated stopSystem and
     * also a server that finishes connecting after a stop.
     */
    private var serviceStopRequested = false

    /**
     * Runs on the main looper passed in from onCreate.
     */
    inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_SERVICE_STOP -> stopSystemAsync()

                MSG_CLIENT_REGISTER -> {
                    // A register or unregister message without a replyTo is ignored.
                    msg.replyTo ?: return

                    activityMessengers.add(msg.replyTo)

                    // Sends the current endpoint state to all clients, so a new client gets it at
                    // once whenever a server is published.
                    sendMessageEndpointUpdate()
                }

                MSG_CLIENT_UNREGISTER -> {
                    msg.replyTo ?: return
                    activityMessengers.remove(msg.replyTo)
                }
            }
        }
    }
}
