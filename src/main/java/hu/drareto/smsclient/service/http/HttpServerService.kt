/*
 * Keeps one ConnectionHttpServer running inside a foreground service. Every start, whether from
 * onStartCommand, a license-change broadcast or a restart asked for by the controller, goes
 * through scheduleStart, which cancels any pending start, stops the running server and builds a
 * fresh one with a new event bus, SMS queue and route context. The running server is held in
 * connectionHttpServer and swapped only under lifecycleMutex, so each instance is taken out for
 * teardown once. A bound client stops everything by sending MSG_SERVICE_STOP to the messenger
 * returned from onBind.
 */
package hu.drareto.smsclient.service.http

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import hu.drareto.smsclient.BuildConfig
import hu.drareto.smsclient.MainActivity
import hu.drareto.smsclient.R
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.productactivation.LicenseManager
import hu.drareto.smsclient.service.http.config.HttpServerConfigRepository
import hu.drareto.smsclient.service.http.connection.ConnectionHttpServer
import hu.drareto.smsclient.service.http.connection.HttpEventBus
import hu.drareto.smsclient.service.http.connection.HttpLogConsumer
import hu.drareto.smsclient.service.http.connection.HttpRouteContext
import hu.drareto.smsclient.service.http.webhook.WebhookDispatcher
import hu.drareto.smsclient.service.http.webhook.WebhookEventLogRepository
import hu.drareto.smsclient.service.http.webhook.WebhookRepository
import hu.drareto.smsclient.service.mcp.McpServerService
import hu.drareto.smsclient.service.mcp.connection.tools.sendsms.queue.McpOutgoingSmsQueue
import hu.drareto.smsclient.utils.NotificationIdManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs the HTTP server (ConnectionHttpServer) in the foreground. The config is read from
 * HttpServerConfigRepository on every start; the license comes as an intent extra, else from
 * LicenseManager. Stops on MSG_SERVICE_STOP or when the service is stopped.
 */
class HttpServerService : Service() {
    // region Override functions
    override fun onCreate() {
        super.onCreate()

        serviceHandler = ServiceHandler(mainLooper)
        serviceMessenger = Messenger(serviceHandler)
        configRepository = HttpServerConfigRepository(applicationContext)
        // The controller's callback restarts after RESTART_DELAY_MS with no intent, so the license
        // falls back to the one kept from the last start.
        controller = HttpServiceControllerImpl(applicationContext) { scheduleStart(null, RESTART_DELAY_MS) }
        controller.bind()

        registerLicenseInfoReceiver()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return serviceMessenger.binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()

        // The notification is posted before the asynchronous start, which can take time;
        // startSystem replaces its text once the server runs.
        startForeground(NOTIFICATION_ID, buildNotification("Starting HTTP server"))

        scheduleStart(intent, 0)

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterLicenseInfoReceiver()
        // A start still in its delay is cancelled first, so it does not build a new server after
        // this teardown.
        pendingStartJob?.cancel()

        stopForeground(STOP_FOREGROUND_REMOVE)

        // runBlocking waits until the server is disconnected and disposed before the controller is
        // unbound and the scope cancelled.
        runBlocking { stopCurrentServer("Service destroyed.") }

        controller.unbind()
        serviceScope.cancel()
    }
    // endregion

    // region Lifecycle functions
    /**
     * A restart asked for by a request waits [delayMs] first, so that request gets its answer
     * before the server stops.
     */
    private fun scheduleStart(intent: Intent?, delayMs: Long) {
        // A later call cancels a job that is still waiting, so a burst of requests leads to one
        // restart.
        pendingStartJob?.cancel()

        pendingStartJob =
            serviceScope.launch {
                // The controller's restart waits 500 ms; onStartCommand and the license broadcast
                // pass 0 and start right away.
                delay(delayMs)
                stopCurrentServer("Restart requested.")
                startSystem(intent)
            }
    }

    private suspend fun startSystem(intent: Intent?) {
        val config = configRepository.load()
        // License sources in order: the intent's LicenseInfo extra, then the one kept from the
        // previous start, then LicenseManager; the one chosen is kept for later restarts.
        val licenseInfo = intent?.getSerializableExtra(McpServerService.EXTRA_LICENSE_INFO) as? LicenseInfo
            ?: this.licenseInfo
            ?: LicenseManager.getLicenseInfo(applicationContext)
        this.licenseInfo = licenseInfo
        controller.licenseInfo = licenseInfo

        val eventBus = HttpEventBus()
        // The controller is pointed at the new bus and license before the server is built, so it
        // never refers to the bus of a server that was stopped.
        controller.eventBus = eventBus
        val webhookRepository = WebhookRepository(applicationContext)
        val outgoingSmsQueue = McpOutgoingSmsQueue(applicationContext)
        val routeContext =
            HttpRouteContext(
                appContext = applicationContext,
                config = config,
                configRepository = configRepository,
                eventBus = eventBus,
                controller = controller,
                outgoingSmsQueue = outgoingSmsQueue,
                licenseInfo = licenseInfo,
                unrestrictedSmsLimit = licenseInfo.unrestrictedSmsLimit,
                versionName = BuildConfig.VERSION_NAME,
                logConsumer = HttpLogConsumer(eventBus),
                webhookRepository = webhookRepository,
                webhookEventLogRepository = webhookEventLogRepository,
                webhookDispatcher = WebhookDispatcher(webhookRepository, webhookEventLogRepository, eventBus, serviceScope),
            )

        val httpServer = ConnectionHttpServer(routeContext)
        httpServer.connect()

        // A server that failed to connect is torn down under NonCancellable so a cancelled job
        // still releases it, and the service stops itself instead of running with no server.
        if (!httpServer.isConnected) {
            withContext(NonCancellable) {
                httpServer.disconnect("Initial connection failed.")
                httpServer.dispose()
                outgoingSmsQueue.dispose()
            }
            stopSelf()
            return
        }

        // Published only after a successful connect, so stopCurrentServer finds either nothing or
        // a server that did connect.
        lifecycleMutex.withLock { connectionHttpServer = httpServer }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID, buildNotification("HTTP server is running on port ${config.port}."))
    }

    private fun stopSystemAsync() {
        pendingStartJob?.cancel()

        serviceScope.launch {
            stopCurrentServer("Stop requested.")
            stopSelf()
        }
    }

    private suspend fun stopCurrentServer(reason: String): Boolean {
        // Takes and clears the field in one locked step, so two stops running at once cannot
        // dispose the same server; the second gets null and returns false.
        val httpServer = lifecycleMutex.withLock { connectionHttpServer.also { connectionHttpServer = null } }

        if (httpServer == null) return false

        // NonCancellable lets the teardown finish even in a job being cancelled, such as a start
        // replaced by a newer scheduleStart call.
        withContext(NonCancellable) {
            httpServer.disconnect(reason)
            httpServer.dispose()
            // The SMS queue is created per start in startSystem and reached through the route
            // context, so it is released with its server.
            httpServer.routeContext.outgoingSmsQueue.dispose()
        }

        return true
    }
    // endregion

    // region BroadcastReceivers
    private val licenseInfoReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != McpServerService.ACTION_LICENSE_INFO_CHANGED) return

                // The broadcast intent itself is handed on, so its license extra is used for the
                // restart.
                scheduleStart(intent, 0)
            }
        }

    private fun registerLicenseInfoReceiver() {
        val intentFilter = IntentFilter(McpServerService.ACTION_LICENSE_INFO_CHANGED)

        when {
            // From Android 13 the receiver is registered as not exported, so other apps cannot
            // send to it; older versions take no flag here.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                registerReceiver(licenseInfoReceiver, intentFilter, RECEIVER_NOT_EXPORTED)

            else -> registerReceiver(licenseInfoReceiver, intentFilter)
        }
    }

    private fun unregisterLicenseInfoReceiver() {
        // runCatching swallows the IllegalArgumentException thrown when the receiver is not
        // registered.
        runCatching { unregisterReceiver(licenseInfoReceiver) }
    }
    // endregion

    // region Notifications functions
    private fun buildNotification(content: String): Notification {
        // Tapping the notification opens MainActivity; recent Android versions require the pending
        // intent to state its mutability, hence the immutable flag.
        val notificationPendingIntent =
            PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        return Notification.Builder(this, NOTIFICATION_CHANNEL_ID_SERVICE)
            .setContentTitle("HTTP server")
            .setContentText(content)
            .setContentIntent(notificationPendingIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .setColor(getColor(R.color.red))
            .setSmallIcon(R.drawable.ic_drareto)
            .build()
    }

    private fun createNotificationChannel() {
        val notificationChannel =
            NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        // Creating a channel that already exists is allowed, so calling this on every start
        // command is harmless; its sound is cleared as well.
        notificationChannel.setShowBadge(false)
        notificationChannel.setSound(null, null)
        getSystemService(NotificationManager::class.java).createNotificationChannel(notificationChannel)
    }
    // endregion

    // region Companion object
    companion object {
        /**
         * Taken from NotificationIdManager once per process, and also used as the pending intent's
         * request code.
         */
        private val NOTIFICATION_ID = NotificationIdManager.getNextFixedId()
        private const val NOTIFICATION_CHANNEL_ID_SERVICE = "http_service"

        const val MSG_SERVICE_STOP = 0

        private const val RESTART_DELAY_MS = 500L
    }
    // endregion

    // Service members
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Guards connectionHttpServer, which start and stop jobs on the IO scope read and replace.
     */
    private val lifecycleMutex = Mutex()
    /**
     * Created once per service rather than per start, so the webhook event log outlives server
     * restarts while the other parts are rebuilt.
     */
    private val webhookEventLogRepository = WebhookEventLogRepository()

    private lateinit var configRepository: HttpServerConfigRepository
    private lateinit var controller: HttpServiceControllerImpl
    private lateinit var serviceHandler: Handler
    private lateinit var serviceMessenger: Messenger

    private var connectionHttpServer: ConnectionHttpServer? = null
    /**
     * The last license used, taken again when a restart brings no license extra.
     */
    private var licenseInfo: LicenseInfo? = null
    private var pendingStartJob: Job? = null

    inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_SERVICE_STOP -> stopSystemAsync()
            }
        }
    }
}
