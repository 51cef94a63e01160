/*
 * Runs a foreground Android service that keeps one SMS connection per active SIM slot, each as
 * either a server or a client, and reports their state to bound activities over Messenger. SIM
 * changes reach handleSubscriptionsChanged through the subscription listener, and only that path
 * creates new connections. Requests to switch mode or change settings arrive as Messages on
 * ServiceHandler and only act on connections that already exist. Network callbacks and connection
 * events resend the per-slot details. Shared state (smsConnections, activityMessengers,
 * isSystemStopping) is only touched from the main looper, either through scopeMain or through
 * serviceHandler.
 */
package hu.drareto.smsclient.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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
import android.telephony.SubscriptionManager
import androidx.core.app.ActivityCompat
import hu.drareto.smsclient.MainActivity
import hu.drareto.smsclient.R
import hu.drareto.smsclient.receiver.manager.BroadcastReceiverManager
import hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveryReportHandler
import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedHandler
import hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitReportHandler
import hu.drareto.smsclient.service.config.SmsServerServiceConfig
import hu.drareto.smsclient.service.config.SmsServiceConfigClient
import hu.drareto.smsclient.service.config.SmsServiceConfigServer
import hu.drareto.smsclient.service.connection.smsserver.ConnectionSms
import hu.drareto.smsclient.service.connection.smsserver.ConnectionSmsClient
import hu.drareto.smsclient.service.connection.smsserver.ConnectionSmsServer
import hu.drareto.smsclient.service.pojo.AllowSmsWhileRoamingChangeRequest
import hu.drareto.smsclient.service.pojo.ConnectionItemDetails
import hu.drareto.smsclient.service.pojo.IncomingSmsForwardingChangeRequest
import hu.drareto.smsclient.service.pojo.SimCard
import hu.drareto.smsclient.service.pojo.SimSlotIndex
import hu.drareto.smsclient.service.pojo.SmsTrafficData
import hu.drareto.smsclient.service.pojo.StartClientRequest
import hu.drareto.smsclient.service.pojo.StartServerRequest
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonRedirect
import hu.drareto.smsclient.utils.NotificationIdManager
import hu.drareto.smsclient.utils.PasswordUtils
import hu.drareto.smsclient.service.log.OzLogSource
import java.net.Inet4Address
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Started with startService to go foreground and begin watching SIMs and networks, and bound with
 * bindService so activities can exchange Messages with serviceMessenger.
 */
class SmsServerService : Service() {
    companion object {
        /**
         * Codes 0 to 10 and 40 to 90 are requests handled by ServiceHandler; 20 to 22 are only
         * sent out to activities; 30 goes both ways, as a request and as the reply carrying the
         * names.
         */
        const val MSG_CLIENT_REGISTER = 0
        const val MSG_CLIENT_UNREGISTER = 1
        const val MSG_SERVICE_STOP = 10
        const val MSG_DETAILS_UPDATE = 20
        const val MSG_DETAILS_CLEAR = 21
        const val MSG_DETAILS_SMS_TRAFFIC_DATA = 22
        const val MSG_LOG_SOURCE_NAMES = 30
        const val MSG_DATA_BROADCAST_RECEIVER = 40
        const val MSG_INCOMING_SMS_FORWARDING_CHANGE = 50
        const val MSG_START_SERVER = 60
        const val MSG_START_CLIENT = 70
        const val MSG_RETRY_CONNECTION = 80
        const val MSG_ALLOW_SMS_WHILE_ROAMING_CHANGE = 90

        private const val CHANNEL_ID_SERVICE_STATUS = "service_status"
        /**
         * Also used as the PendingIntent request code in startForeground.
         */
        private val NOTIFICATION_ID = NotificationIdManager.getNextFixedId()

        private val logSourceInstance = OzLogSource.getOrCreate(SmsServerService::class.java.simpleName)
        val logSource: OzLogSource
            get() = logSourceInstance

        /**
         * Set at the end of onCreate, so the context getter below throws IllegalStateException
         * from checkNotNull if read before any instance has been created.
         */
        private var appContext: Context? = null
        val context: Context
            get() = checkNotNull(appContext)
    }

    /**
     * Assigned in onCreate and read by ServiceHandler and every connect path, so no message or
     * start command may touch it earlier.
     */
    internal lateinit var config: SmsServerServiceConfig

    /**
     * Guards stopSystem(reason) so a stop request followed by onDestroy tears down only once;
     * onStartCommand clears it for a fresh start.
     */
    private var isSystemStopping = false

    private lateinit var scopeMain: CoroutineScope
    private lateinit var scopeLogging: CoroutineScope
    private lateinit var serviceHandler: Handler
    private lateinit var serviceMessenger: Messenger
    private lateinit var subscriptionManager: SubscriptionManager
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Reply messengers of registered activities; sendMessage drops any whose send throws
     * RemoteException, and while it is empty the link and traffic events are not forwarded.
     */
    private val activityMessengers = mutableListOf<Messenger>()
    /**
     * Live connections, one entry per connected slot; an entry is added before connect and removed
     * after dispose, and disconnectSmsConnection uses membership to skip repeated teardowns.
     */
    private val smsConnections = mutableListOf<ConnectionSms>()

    /**
     * Hops onto scopeMain because handleSubscriptionsChanged suspends and changes smsConnections,
     * which is only changed on the main thread.
     */
    private val subscriptionsChangedListener = object : SubscriptionManager.OnSubscriptionsChangedListener() {
        override fun onSubscriptionsChanged() {
            scopeMain.launch {
                handleSubscriptionsChanged()
            }
        }
    }

    /**
     * Every callback rebuilds the details of all connections from the address of the network it
     * reports, so an activity sees the host change as soon as a network comes, goes or changes its
     * addresses.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val hostName = getHostName(network)
            sendMessageConnectionItemDetails(hostName)
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            val hostName = getHostName(network)
            sendMessageConnectionItemDetails(hostName)
        }

        override fun onLost(network: Network) {
            val hostName = getHostName(network)
            sendMessageConnectionItemDetails(hostName)
        }

        // With no network, getHostName gets null and yields the unavailable text for every
        // connection.
        override fun onUnavailable() {
            val hostName = getHostName(null)
            sendMessageConnectionItemDetails(hostName)
        }
    }

    /**
     * Only wiring happens here; no connection is opened until onStartCommand calls startSystem.
     */
    override fun onCreate() {
        super.onCreate()
        scopeMain = CoroutineScope(mainExecutor.asCoroutineDispatcher())
        // Each dispatcher turns an executor into coroutine context: scopeMain runs on the main
        // thread like serviceHandler, which keeps all state changes on one thread.
        scopeLogging = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
        serviceHandler = ServiceHandler(mainLooper)
        serviceMessenger = Messenger(serviceHandler)
        subscriptionManager = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        config = SmsServerServiceConfig.getInstance(applicationContext)
        SmsReceivedHandler.getInstance(applicationContext).start()
        SmsSubmitReportHandler.getInstance(applicationContext).start()
        SmsDeliveryReportHandler.getInstance(applicationContext).start()
        appContext = applicationContext
    }

    /**
     * config is updated first, and the foreground notification removed, before stopSystem blocks
     * on disconnecting each remaining connection.
     */
    override fun onDestroy() {
        super.onDestroy()
        config.setIsServiceRunning(false)
        SmsReceivedHandler.getInstance(applicationContext).stop()
        SmsSubmitReportHandler.getInstance(applicationContext).stop()
        SmsDeliveryReportHandler.getInstance(applicationContext).stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        // runBlocking is needed because onDestroy cannot suspend; if a stop request already ran
        // stopSystem, the isSystemStopping guard makes this call return at once.
        runBlocking { stopSystem("Service destroyed.") }
    }

    override fun onBind(intent: Intent): IBinder {
        return serviceMessenger.binder
    }

    /**
     * Must go foreground right after a start with startForegroundService or the system stops the
     * app; START_NOT_STICKY means the system does not restart the service after killing it unless
     * a new start intent arrives.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        config.setIsServiceRunning(true)
        createNotificationChannel()
        startForeground()
        isSystemStopping = false
        startSystem()
        return START_NOT_STICKY
    }

    private fun startForeground() {
        val contentIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )!!
        val notification = createNotification(contentIntent)
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * VISIBILITY_SECRET keeps the notification off the lock screen; tapping it opens MainActivity
     * through the PendingIntent from startForeground.
     */
    private fun createNotification(
        contentIntent: PendingIntent
    ) = Notification.Builder(this, CHANNEL_ID_SERVICE_STATUS)
        .setContentTitle(getText(R.string.app_name))
        .setContentText(getText(R.string.service_content_text))
        .setSmallIcon(R.drawable.ic_drareto)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setVisibility(Notification.VISIBILITY_SECRET)
        .setColor(getColor(R.color.red))
        .setContentIntent(contentIntent)
        .build()

    /**
     * Safe to call on every start: creating a channel whose id already exists changes only its
     * name, not its importance or sound.
     */
    private fun createNotificationChannel() {
        val channelName = getString(R.string.channel_name)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_ID_SERVICE_STATUS, channelName, importance)
        channel.setShowBadge(false)
        channel.setSound(null, null)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Connections are not opened here directly; they appear once the subscription listener reports
     * the active SIMs and handleSubscriptionsChanged connects each free slot.
     */
    private fun startSystem() {
        scopeMain.launch {
            // Both subscriptions run on the main executor, so the callbacks they trigger reach
            // smsConnections on the same thread as the rest of the service.
            subscribeToSubscriptionChanges()
            subscribeToNetworkChanges()
        }
    }

    /**
     * Runs on scopeMain so it is ordered after other main-thread work; stopSelf comes after
     * teardown, and onDestroy then finds isSystemStopping set.
     */
    private fun stopSystem() {
        scopeMain.launch {
            config.setIsServiceRunning(false)
            stopSystem("Stop requested.")
            stopSelf()
        }
    }

    /**
     * Unsubscribing before disconnecting stops SIM or network callbacks from creating connections
     * or sending details while the list is being emptied.
     */
    private suspend fun stopSystem(reason: String) {
        if (isSystemStopping)
            return

        isSystemStopping = true
        unsubscribeFromNetworkChanges()
        unsubscribeFromSubscriptionChanges()
        // Iterates over a copy because disconnectSmsConnection removes each connection from
        // smsConnections while the loop runs.
        smsConnections.toList().forEach { connection -> disconnectSmsConnection(connection, reason) }
    }

    /**
     * Each smsServerOn* handler reposts the event onto scopeMain, so the work runs on the main
     * thread whatever thread the connection raised it on.
     */
    internal fun smsServerOnConnecting(sender: Any, event: Unit) {
        scopeMain.launch {
            notifyConnecting(sender)
        }
    }

    internal fun smsServerOnConnected(sender: Any, event: Unit) {
        scopeMain.launch {
            notifyConnected(sender)
        }
    }

    internal fun smsServerOnDisconnecting(sender: Any, event: Unit) {
        scopeMain.launch {
            notifyDisconnecting(sender)
        }
    }

    private fun smsServerOnDisconnected(sender: Any, event: Unit) {
        scopeMain.launch {
            notifyDisconnected(sender)
        }
    }

    /**
     * A null link keeps the link computed by getConnectionDetails; retryConnection passes a text,
     * so the activity shows it in place of the connection's own link.
     */
    internal fun smsServerOnLinkChanged(sender: Any, link: String?) {
        scopeMain.launch {
            if (!isAnyClientConnected())
                return@launch

            val connection = sender as? ConnectionSms ?: return@launch
            val details = getConnectionDetails(hostName, connection) ?: return@launch
            if (link != null)
                details.link = link

            sendMessageConnectionItemDetails(details)
        }
    }

    /**
     * The sender cast only filters out events not raised by a connection; the data is forwarded
     * unchanged.
     */
    internal fun smsServerOnSmsTrafficDataUpdated(sender: Any, data: SmsTrafficData) {
        scopeMain.launch {
            if (!isAnyClientConnected())
                return@launch

            sender as? ConnectionSms ?: return@launch
            sendMessageSmsTrafficData(data)
        }
    }

    internal fun smsServerOnRedirect(
        sender: Any,
        data: PduJsonRedirect
    ) {
        scopeMain.launch {
            handleRedirect(sender, data)
        }
    }

    /**
     * Empty without READ_PHONE_STATE or when the system returns no list; otherwise one SimCard per
     * active subscription, pairing its subscription id with its slot index.
     */
    val activeSimCards: List<SimCard>
        @SuppressLint("MissingPermission")
        get() {
            val checkSelfPermission = ActivityCompat.checkSelfPermission(
                applicationContext,
                android.Manifest.permission.READ_PHONE_STATE
            )
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED)
                return emptyList()

            val activeSubscriptionInfoList = subscriptionManager.activeSubscriptionInfoList ?: return emptyList()
            return activeSubscriptionInfoList.map { SimCard(it.subscriptionId, it.simSlotIndex) }
        }

    /**
     * Returns null without READ_PHONE_STATE or when the connection's subscription id is no longer
     * active, so callers skip that slot and send nothing for it.
     */
    @SuppressLint("MissingPermission")
    private fun getConnectionDetails(hostName: String, connection: ConnectionSms): ConnectionItemDetails? {
        val checkSelfPermission = ActivityCompat.checkSelfPermission(
            applicationContext,
            android.Manifest.permission.READ_PHONE_STATE
        )
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED)
            return null

        val simCard = connection.simCard
        val info = subscriptionManager.getActiveSubscriptionInfo(simCard.subscriptionId) ?: return null
        // In client mode a missing link falls back to the connection state's text, so the activity
        // always sees a status; in server mode the link may stay null.
        val link = if (config.isClient(simCard.slotIndex))
            connection.link ?: connection.connectionState.toString()
        else
            connection.link

        return ConnectionItemDetails(
            simCard.slotIndex,
            info.displayName?.toString() ?: "",
            info.number ?: "",
            hostName,
            connection.port,
            connection.username,
            connection.password,
            link,
            connection.smsSentCount,
            connection.smsSendFailedCount,
            connection.smsReceivedCount,
            config.isIncomingSmsForwardingEnabled(simCard.slotIndex),
            config.isSendingSmsWhileRoamingEnabled(simCard.slotIndex),
            config.isClient(simCard.slotIndex)
        )
    }

    /**
     * In client mode a slot with no stored client config is left unconnected; in server mode a
     * default server config is created on first use.
     */
    private fun connectSMSConnection(simSlotIndex: Int) {
        scopeMain.launch {
            if (config.isClient(simSlotIndex)) {
                val serviceConfigClient = config.getConfigClient(simSlotIndex) ?: return@launch
                connectSmsClient(
                    simSlotIndex,
                    serviceConfigClient,
                    config.isSendingSmsWhileRoamingEnabled(simSlotIndex)
                )
            } else {
                val serviceConfigServer = config.getOrCreateConfigServer(simSlotIndex)
                connectSmsServer(
                    simSlotIndex,
                    serviceConfigServer,
                    config.isSendingSmsWhileRoamingEnabled(simSlotIndex)
                )
            }
        }
    }

    /**
     * Reads the current mode and settings for the slot, then rebuilds the connection through the
     * matching reconnect path below.
     */
    private fun reconnectSMSConnection(simSlotIndex: Int, reason: String) {
        scopeMain.launch {
            if (config.isClient(simSlotIndex)) {
                val serviceConfigClient = config.getConfigClient(simSlotIndex) ?: return@launch
                reconnectSMSClient(
                    simSlotIndex,
                    serviceConfigClient,
                    config.isSendingSmsWhileRoamingEnabled(simSlotIndex),
                    reason
                )
            } else {
                val serviceConfigServer = config.getOrCreateConfigServer(simSlotIndex)
                reconnectSMSServer(
                    simSlotIndex,
                    serviceConfigServer,
                    config.isSendingSmsWhileRoamingEnabled(simSlotIndex),
                    reason
                )
            }
        }
    }

    /**
     * Acts only on existing connections of the slot: if none exists, nothing is connected. The
     * config parameter shadows the service's config property inside this method.
     */
    internal fun reconnectSMSClient(
        simSlotIndex: Int,
        config: SmsServiceConfigClient,
        allowSendingSmsWhileRoaming: Boolean,
        reason: String
    ) {
        smsConnections.toList().forEach { connection ->
            if (connection.simCard.slotIndex == simSlotIndex) {
                // Disconnect and connect share one coroutine, so the new connection is created
                // only after the old one has been disposed and removed from smsConnections.
                scopeMain.launch {
                    disconnectSmsConnection(connection, reason)
                    connectSmsClient(simSlotIndex, config, allowSendingSmsWhileRoaming)
                }
            }
        }
    }

    private fun reconnectSMSServer(
        simSlotIndex: Int,
        config: SmsServiceConfigServer,
        allowSendingSmsWhileRoaming: Boolean,
        reason: String
    ) {
        smsConnections.toList().forEach { connection ->
            if (connection.simCard.slotIndex == simSlotIndex) {
                scopeMain.launch {
                    disconnectSmsConnection(connection, reason)
                    connectSmsServer(simSlotIndex, config, allowSendingSmsWhileRoaming)
                }
            }
        }
    }

    private fun subscribeToSubscriptionChanges() {
        // Before Android R the listener runs on the looper of the calling thread, which is the
        // main thread because startSystem calls this from scopeMain; from R on the main executor
        // is passed explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            subscriptionManager.addOnSubscriptionsChangedListener(subscriptionsChangedListener)
        } else {
            subscriptionManager.addOnSubscriptionsChangedListener(mainExecutor, subscriptionsChangedListener)
        }
    }

    private fun unsubscribeFromSubscriptionChanges() {
        subscriptionManager.removeOnSubscriptionsChangedListener(subscriptionsChangedListener)
    }

    /**
     * A connection whose slot no longer has a SIM, or whose slot now holds another subscription,
     * is torn down. For example, a connection with subscription 3 on slot 0 is dropped with "SIM
     * card changed." when slot 0 now reports subscription 4.
     */
    suspend fun disconnectSmsConnectionIfSubscriptionIdChanged(activeSimCards: List<SimCard>) {
        smsConnections.toList().forEach { connection ->
            val activeSimCard = activeSimCards.firstOrNull {
                it.slotIndex == connection.simCard.slotIndex
            }
            if (activeSimCard == null) {
                disconnectSmsConnection(connection, "SIM card removed.")
                return@forEach
            }

            if (activeSimCard.subscriptionId != connection.simCard.subscriptionId)
                disconnectSmsConnection(connection, "SIM card changed.")
        }
    }

    /**
     * Each slot is connected in its own coroutine through connectSMSConnection, so the connections
     * join smsConnections after this method returns.
     */
    fun connectSmsConnectionIfSimCardInserted(activeSimCards: List<SimCard>) {
        activeSimCards.forEach { simCard ->
            connectSMSConnection(simCard.slotIndex)
        }
    }

    /**
     * Returns early for a connection no longer in smsConnections, so a connection already taken
     * down by another coroutine is not disconnected or disposed a second time.
     */
    private suspend fun disconnectSmsConnection(smsConnection: ConnectionSms, reason: String) {
        if (!smsConnections.contains(smsConnection))
            return

        smsConnection.onConnecting -= this::smsServerOnConnecting
        smsConnection.onConnected -= this::smsServerOnConnected
        smsConnection.onDisconnecting -= this::smsServerOnDisconnecting
        smsConnection.onLinkChanged -= this::smsServerOnLinkChanged
        smsConnection.onSmsTrafficDataUpdated -= this::smsServerOnSmsTrafficDataUpdated
        smsConnection.onRedirect -= this::smsServerOnRedirect
        smsConnection.disconnect(reason)
        // Removed only after disconnect, so the final Disconnected event still reaches the service.
        smsConnection.onDisconnected -= this::smsServerOnDisconnected
        smsConnection.dispose()
        // The disposed connection leaves smsConnections first, so the log source names sent here no
        // longer include it.
        smsConnections -= smsConnection
        sendMessageLogSourceNames()
    }

    /**
     * Returns without a connection when the slot has no active SIM. The details for the new
     * connection are sent only after connect returns.
     */
    private suspend fun connectSmsServer(
        simSlotIndex: Int,
        config: SmsServiceConfigServer,
        allowSendingSmsWhileRoaming: Boolean
    ) {
        val smsConnection = createSmsServer(simSlotIndex, config, allowSendingSmsWhileRoaming) ?: return
        // The connection joins smsConnections before connect, so events raised during connect find
        // it in the list.
        smsConnections += smsConnection
        subscribeToSmsConnectionEvents(smsConnection)
        smsConnection.connect()
        sendMessageLogSourceNames()
        val details = getConnectionDetails(hostName, smsConnection)
        sendMessage(MSG_DETAILS_UPDATE, details!!.toBundle())
    }

    /**
     * The name comes from the slot, so slot 1 yields "Sim1"; the identifier is PasswordUtils.md5
     * of that name.
     */
    private fun createSmsServer(
        simSlotIndex: Int,
        config: SmsServiceConfigServer,
        allowSendingSmsWhileRoaming: Boolean
    ): ConnectionSms? {
        val simCard = activeSimCards.firstOrNull { it.slotIndex == simSlotIndex } ?: return null
        val name = "Sim${simCard.slotIndex}"
        val identifier = PasswordUtils.md5(name)
        return ConnectionSmsServer(
            applicationContext,
            simCard,
            "",
            config.port,
            config.username,
            config.password,
            "Drareto SMS Client v2.0",
            name,
            identifier,
            allowSendingSmsWhileRoaming
        )
    }

    /**
     * Same order as connectSmsServer: add to the list, subscribe, connect, then publish log names
     * and details.
     */
    private suspend fun connectSmsClient(
        simSlotIndex: Int,
        config: SmsServiceConfigClient,
        allowSendingSmsWhileRoaming: Boolean
    ) {
        val smsConnection = createSmsClient(simSlotIndex, config, allowSendingSmsWhileRoaming) ?: return
        smsConnections += smsConnection
        subscribeToSmsConnectionEvents(smsConnection)
        smsConnection.connect()
        sendMessageLogSourceNames()
        val details = getConnectionDetails(hostName, smsConnection)
        sendMessage(MSG_DETAILS_UPDATE, details!!.toBundle())
    }

    private fun createSmsClient(
        simSlotIndex: Int,
        config: SmsServiceConfigClient,
        allowSendingSmsWhileRoaming: Boolean
    ): ConnectionSmsClient? {
        val simCard = activeSimCards.firstOrNull { it.slotIndex == simSlotIndex } ?: return null
        val name = "Sim${simSlotIndex}"
        val identifier = PasswordUtils.md5(name)
        return ConnectionSmsClient(
            applicationContext,
            simCard,
            config.host,
            config.port,
            config.username,
            config.password,
            "Drareto SMS Client v2.0",
            name,
            identifier,
            allowSendingSmsWhileRoaming
        )
    }

    /**
     * Every handler registered here is removed again in disconnectSmsConnection, so a disposed
     * connection no longer calls back into the service.
     */
    private fun subscribeToSmsConnectionEvents(smsConnection: ConnectionSms) {
        smsConnection.onConnecting += this::smsServerOnConnecting
        smsConnection.onConnected += this::smsServerOnConnected
        smsConnection.onDisconnecting += this::smsServerOnDisconnecting
        smsConnection.onDisconnected += this::smsServerOnDisconnected
        smsConnection.onLinkChanged += this::smsServerOnLinkChanged
        smsConnection.onSmsTrafficDataUpdated += this::smsServerOnSmsTrafficDataUpdated
        smsConnection.onRedirect += this::smsServerOnRedirect
    }

    /**
     * Drops the connections of removed or changed SIMs, then connects the slots left without one.
     */
    private suspend fun handleSubscriptionsChanged() {
        // Reads the property once so every step below works from the same snapshot of SIMs.
        val activeSimCards = activeSimCards
        if (!isSimCardChanged(activeSimCards))
            return

        disconnectSmsConnectionIfSubscriptionIdChanged(activeSimCards)
        // Only slots with no connection left after the teardown above are connected, so a SIM that
        // is unchanged keeps its running connection.
        connectSmsConnectionIfSimCardInserted(activeSimCards.filter { simCard ->
            smsConnections.none { it.simCard.slotIndex == simCard.slotIndex }
        })
        // The clear message comes before the details of the remaining connections, so activities
        // drop rows for slots that lost their SIM; new connections send their own details once
        // connected.
        sendMessage(MSG_DETAILS_CLEAR, Bundle())
        sendMessageConnectionItemDetails(hostName)
    }

    /**
     * Reports a change when the counts differ, or when any active SIM's slot has no connection or
     * one with another subscription id. For example, one connection on slot 0 with subscription 5
     * against SIMs on slot 0 (subscription 5) and slot 1 (subscription 7) gives 1 against 2, so
     * true.
     */
    fun isSimCardChanged(activeSimCards: List<SimCard>): Boolean {
        if (smsConnections.size != activeSimCards.size)
            return true

        activeSimCards.forEach { simCard ->
            val connection = smsConnections.firstOrNull { it.simCard.slotIndex == simCard.slotIndex } ?: return true
            if (connection.simCard.subscriptionId != simCard.subscriptionId)
                return true
        }

        return false
    }

    private fun subscribeToNetworkChanges() {
        // Transport types in one request match any of them, so cellular networks also trigger
        // callbacks, though isCompatibleNetwork then reports them as unavailable.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        // The handler runs on the main looper, so the callbacks reach smsConnections and
        // activityMessengers on the same thread as the rest of the service.
        connectivityManager.registerNetworkCallback(request, networkCallback, serviceHandler)
    }

    private fun unsubscribeFromNetworkChanges() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Uses the system's active network, while networkCallback passes the network it was called
     * for.
     */
    val hostName: String
        get() {
            val activeNetwork = connectivityManager.activeNetwork
            return getHostName(activeNetwork)
        }

    /**
     * The returned text goes into ConnectionItemDetails as the host shown for every connection.
     */
    private fun getHostName(activeNetwork: Network?): String {
        if (!isCompatibleNetwork(activeNetwork))
            return "network unavailable"

        return getInetAddress(activeNetwork)
    }

    // Only Ethernet and Wi-Fi networks give an address that other devices can reach
    private fun isCompatibleNetwork(activeNetwork: Network?): Boolean {
        // A null network or one the system no longer knows gives no capabilities, which counts as
        // incompatible.
        val properties = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        if (properties.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            return true

        if (properties.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            return true

        return false
    }

    private fun getInetAddress(activeNetwork: Network?): String {
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork) ?: return "0.0.0.0"
        linkProperties.linkAddresses.forEach { link ->
            val address = link.address
            if (address.isLoopbackAddress)
                return@forEach

            if (address is Inet4Address)
                return address.hostAddress ?: "0.0.0.0"
        }

        return "0.0.0.0"
    }

    internal fun isAnyClientConnected() = activityMessengers.isNotEmpty()

    /**
     * Sent whenever smsConnections changes and on request, so the activity's list of log sources
     * follows the live connections.
     */
    private fun sendMessageLogSourceNames() {
        val names = smsConnections.map { it.logSource.name }.toTypedArray()
        val bundle = Bundle()
        bundle.putStringArray("data", names)
        sendMessage(MSG_LOG_SOURCE_NAMES, bundle)
    }

    /**
     * Iterates a copy because getConnectionDetails and the messaging here run while other
     * main-thread work may add or remove connections between sends. Slots for which
     * getConnectionDetails returns null are skipped.
     */
    private fun sendMessageConnectionItemDetails(hostName: String) {
        smsConnections.toList().forEach { connection ->
            val details = getConnectionDetails(hostName, connection) ?: return@forEach
            sendMessageConnectionItemDetails(details)
        }
    }

    fun sendMessageConnectionItemDetails(details: ConnectionItemDetails) {
        sendMessage(MSG_DETAILS_UPDATE, details.toBundle())
    }

    fun sendMessageSmsTrafficData(data: SmsTrafficData) {
        sendMessage(MSG_DETAILS_SMS_TRAFFIC_DATA, data.toBundle())
    }

    /**
     * Iterates a copy because a messenger whose send throws RemoteException, such as one in a dead
     * process, is removed during the loop. Each Message comes from serviceHandler's pool and all
     * of them carry the same Bundle.
     */
    fun sendMessage(what: Int, data: Bundle) {
        for (messenger in activityMessengers.toMutableList()) {
            try {
                val msg: Message = serviceHandler.obtainMessage(what)
                msg.data = data
                messenger.send(msg)
            } catch (e: RemoteException) {
                activityMessengers.remove(messenger)
            }
        }
    }

    /**
     * Runs on the main looper, so each request is handled on the same thread as scopeMain and the
     * callbacks.
     */
    inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_CLIENT_REGISTER -> {
                    // A register without replyTo is ignored. After adding the messenger, the
                    // current details and log names go to all registered activities, the new one
                    // included.
                    val replyTo = msg.replyTo ?: return
                    activityMessengers += replyTo
                    sendMessageConnectionItemDetails(hostName)
                    sendMessageLogSourceNames()
                }

                MSG_CLIENT_UNREGISTER -> {
                    val replyTo = msg.replyTo ?: return
                    activityMessengers -= replyTo
                }

                MSG_SERVICE_STOP -> {
                    stopSystem()
                }

                MSG_LOG_SOURCE_NAMES -> {
                    sendMessageLogSourceNames()
                }

                MSG_DATA_BROADCAST_RECEIVER -> {
                    BroadcastReceiverManager.handleMessage(msg)
                }

                MSG_INCOMING_SMS_FORWARDING_CHANGE -> {
                    // Each request type is parsed from the Message bundle, and a bundle that does
                    // not parse drops the message.
                    val data = IncomingSmsForwardingChangeRequest.fromBundle(msg.data) ?: return
                    incomingSmsForwardingChange(data)
                }

                MSG_ALLOW_SMS_WHILE_ROAMING_CHANGE -> {
                    val data = AllowSmsWhileRoamingChangeRequest.fromBundle(msg.data) ?: return
                    allowSmsWhileRoamingChange(data)
                }

                MSG_START_SERVER -> {
                    val data = StartServerRequest.fromBundle(msg.data) ?: return
                    changeToServer(data)
                }

                MSG_START_CLIENT -> {
                    val data = StartClientRequest.fromBundle(msg.data) ?: return
                    changeToClient(data)
                }

                MSG_RETRY_CONNECTION -> {
                    val data = SimSlotIndex.fromBundle(msg.data) ?: return
                    retryConnection(data)
                }
            }
        }

        /**
         * Only the setting and the shown details change; the connection keeps running as it is.
         */
        private fun incomingSmsForwardingChange(data: IncomingSmsForwardingChangeRequest) {
            config.setIsIncomingSmsForwardingEnabled(data.simSlotIndex, data.isEnabled)
            sendMessageConnectionItemDetails(hostName)
        }

        /**
         * The roaming flag is passed to the connection when it is created, so a change takes
         * effect only by rebuilding the connection of that slot.
         */
        private fun allowSmsWhileRoamingChange(data: AllowSmsWhileRoamingChangeRequest) {
            config.setIsSendingSmsWhileRoamingEnabled(data.simSlotIndex, data.isEnabled)
            sendMessageConnectionItemDetails(hostName)
            reconnectSMSConnection(data.simSlotIndex, "Allow SMS sending while roaming changed.")
        }

        /**
         * Removing the client config and clearing the client flag before the reconnect means the
         * rebuilt connection is a server using the stored or default server config.
         */
        private fun changeToServer(data: StartServerRequest) {
            config.removeConfigClient(data.simSlotIndex)
            config.setIsClient(data.simSlotIndex, false)
            reconnectSMSServer(
                data.simSlotIndex,
                config.getOrCreateConfigServer(data.simSlotIndex),
                config.isSendingSmsWhileRoamingEnabled(data.simSlotIndex),
                "QR code cleared."
            )
        }

        /**
         * The config is stored first and read back, so the reconnect uses the stored copy that
         * later rebuilds of the slot will also use.
         */
        private fun changeToClient(data: StartClientRequest) {
            val clientConfig = SmsServiceConfigClient(data.host, data.port, data.username, data.password)
            config.setConfigClient(data.simSlotIndex, clientConfig)
            config.setIsClient(data.simSlotIndex, true)
            val storedClientConfig = config.getConfigClient(data.simSlotIndex)!!
            reconnectSMSClient(
                data.simSlotIndex,
                storedClientConfig,
                config.isSendingSmsWhileRoamingEnabled(data.simSlotIndex),
                "QR code scanned."
            )
        }

        /**
         * Does nothing when the slot has no connection or its connection is already connected;
         * otherwise the activity is shown "Reconnecting..." as the link of that slot.
         */
        private fun retryConnection(data: SimSlotIndex) {
            val connection = smsConnections.firstOrNull { it.simCard.slotIndex == data.simSlotIndex } ?: return
            if (connection.isConnected)
                return

            smsServerOnLinkChanged(connection, "Reconnecting...")
            scopeMain.launch {
                this@SmsServerService.retryConnection(data)
            }
        }
    }
}
