/*
 * Runs the app's main screen and connects it to two background services, the SMS server service
 * and the HTTP server service. It binds to each one through a Messenger and turns view model
 * events into messages sent to the services. Replies come back to ActivityHandler and are written
 * into the shared MainActivityViewModel. Before the SMS service starts, every manifest permission
 * must be granted, and the activity also manages the default SMS role and a received-SMS broadcast
 * receiver component. Bottom navigation swaps fragments in one container. Both bindings use flag
 * 0, so binding never creates a service; a connection arrives only after startService runs.
 */
package hu.drareto.smsclient

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.RemoteException
import android.provider.Settings
import android.provider.Telephony
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.android.material.navigation.NavigationBarView
import hu.drareto.smsclient.service.http.HttpServerService
import hu.drareto.smsclient.fragments.AboutFragment
import hu.drareto.smsclient.fragments.LogFragment
import hu.drareto.smsclient.fragments.LogNotAvailableFragment
import hu.drareto.smsclient.fragments.WelcomeFragment
import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedBroadcastReceiver
import hu.drareto.smsclient.productactivation.LicenseManager
import hu.drareto.smsclient.service.SmsServerService
import hu.drareto.smsclient.service.config.SmsServiceConfigClient
import hu.drareto.smsclient.service.log.OzLogEntry
import hu.drareto.smsclient.service.mcp.McpServerService
import hu.drareto.smsclient.service.pojo.ConnectionItemDetails
import hu.drareto.smsclient.service.pojo.SmsTrafficData
import hu.drareto.smsclient.service.pojo.StartClientRequest
import hu.drareto.smsclient.utils.GuiEvent
import hu.drareto.smsclient.utils.NotificationUtils
import hu.drareto.smsclient.viewmodels.MainActivityViewModel
import hu.drareto.smsclient.viewmodels.ServiceState
import hu.drareto.smsclient.viewmodels.ServiceStateChangeRequest

/**
 * MainActivityListener supplies restartMcpServiceIfBound. Everything else here is driven by the
 * lifecycle, the view model's LiveData events, navigation taps and service replies.
 */
class MainActivity : AppCompatActivity(), MainActivityListener {
    companion object {
        /**
         * Only results carrying this code are handled in onRequestPermissionsResult; results with
         * any other code are ignored.
         */
        private const val REQUEST_CODE_PERMISSIONS = 1
        const val ACTION_SCAN_QR_CODE = "com.google.zxing.client.android.SCAN"
        const val EXTRA_SCAN_RESULT = "SCAN_RESULT"
    }

    /**
     * Both handler and messenger are created in onCreate. activityMessenger is set as replyTo on
     * every outgoing message, so service replies arrive in ActivityHandler on the main looper.
     */
    private lateinit var activityHandler: Handler
    private lateinit var activityMessenger: Messenger
    private lateinit var launcherDefaultSmsHandlerSelector: ActivityResultLauncher<Intent>

    /**
     * Becomes true only in onServiceConnected and false on disconnect or unbind. It gates
     * sendMessage, startService, stopService, ActivityHandler and the choice of fragment for the
     * log page.
     */
    private var serviceBound = false
    private var serviceMessenger: Messenger? = null

    private val viewModel: MainActivityViewModel by viewModels()

    /**
     * Starts at -1 so that the first navigateToFragment call, which uses id 0, is not skipped as a
     * repeat.
     */
    private var menuItemIdSelected = -1

    private lateinit var launcherQrCodeScanner: ActivityResultLauncher<Intent>
    /**
     * The result callback of launcherQrCodeScanner gets no context, so the slot of the row that
     * asked for the scan is kept here until the result comes back. A second scan request before
     * the result arrives overwrites it.
     */
    private var qrCodeSimSlotIndex = 0

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            serviceMessenger = Messenger(service)
            serviceBound = true
            viewModel.updateServiceState(ServiceState.STARTED)
            // serviceBound must already be true at this point, because sendMessage drops every
            // message while it is false. Without that order the registration would be lost and the
            // service would not know this activity's reply messenger.
            sendMessage(SmsServerService.MSG_CLIENT_REGISTER)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
            serviceMessenger = null
            viewModel.updateServiceState(ServiceState.STOPPED)
            viewModel.clearConnectionDetails()
            bindService() // Bind again so the activity reconnects once the service is running
        }
    }

    private var httpServiceMessenger: Messenger? = null

    /**
     * The HTTP connection keeps no bound flag; a null httpServiceMessenger is the only sign that
     * it is not connected.
     */
    private val httpServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            httpServiceMessenger = Messenger(service)
            viewModel.updateServiceStateHttp(ServiceState.STARTED)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            httpServiceMessenger = null
            viewModel.updateServiceStateHttp(ServiceState.STOPPED)
            // Rebinds with flag 0, the same way as the SMS connection. The activity then waits
            // until the HTTP service is started again.
            bindService(Intent(this@MainActivity, HttpServerService::class.java), this, 0)
        }
    }

    /**
     * Work is done only when contentIfNotHandled yields a value, so an event that has already been
     * handled produces no start or stop.
     */
    private val serviceStateChangeRequestHttpObserver = Observer<GuiEvent<ServiceStateChangeRequest>> { event ->
        event.contentIfNotHandled?.let {
            when (it) {
                // START only starts the service. The binding made in onCreate then connects, and
                // onServiceConnected reports STARTED. STOP sends MSG_SERVICE_STOP only while the
                // messenger is non-null, and runCatching swallows any exception thrown by send.
                ServiceStateChangeRequest.START -> startService(Intent(this, HttpServerService::class.java))
                ServiceStateChangeRequest.STOP -> runCatching { httpServiceMessenger?.send(Message.obtain(null, HttpServerService.MSG_SERVICE_STOP)) }
                else -> { }
            }
        }
    }

    private val serviceStateChangeRequestObserver = Observer<GuiEvent<ServiceStateChangeRequest>> { event ->
        event.contentIfNotHandled?.let {
            when (it) {
                // These go to the private startService() and stopService() overloads below, which
                // carry the permission check and the bound guard, not to the framework methods
                // that take an Intent.
                ServiceStateChangeRequest.START -> startService()
                ServiceStateChangeRequest.STOP -> stopService()
                else -> { }
            }
        }
    }

    private val loggingServiceStateChangeRequestObserver = Observer<GuiEvent<ServiceStateChangeRequest>> { event ->
        event.contentIfNotHandled?.let {
            when (it) {
                ServiceStateChangeRequest.START -> {
                    // Asks the service for its log source names; the reply is handled by the
                    // MSG_LOG_SOURCE_NAMES branch of ActivityHandler. Both branches empty the
                    // local log list.
                    sendMessage(SmsServerService.MSG_LOG_SOURCE_NAMES)
                    viewModel.clearLogEntryList()
                }
                ServiceStateChangeRequest.STOP -> {
                    // Message code 31 is also sent in onDestroy, just before the client
                    // unregisters.
                    sendMessage(31)
                    viewModel.clearLogEntryList()
                }
                else -> { }
            }
        }
    }

    /**
     * Forwards any (message code, bundle) pair from the view model unchanged. The pair is dropped
     * silently while the service is not bound.
     */
    private val serviceMessageRequestObserver = Observer<GuiEvent<Pair<Int, Bundle>>> { event ->
        event.contentIfNotHandled?.let { sendMessage(it.first, it.second) }
    }

    private val scanQrCodeRequestObserver = Observer<GuiEvent<ConnectionItemDetails>> { event ->
        event.contentIfNotHandled?.let {
            qrCodeSimSlotIndex = it.simSlotIndex
            launcherQrCodeScanner.launch(Intent(ACTION_SCAN_QR_CODE))
        }
    }

    private val setAsDefaultSmsHandlerRequestObserver = Observer<GuiEvent<Unit>> { event ->
        event.contentIfNotHandled?.let {
            showDialogSetAsDefaultSmsHandler()
        }
    }

    /**
     * Returning true marks the tapped item as selected, and false leaves the selection as it was.
     * The log page checks serviceBound only at tap time, so a later connect or disconnect does not
     * swap the fragment already shown.
     */
    private val selectedListener = NavigationBarView.OnItemSelectedListener {
        when (it.itemId) {
            R.id.page_about -> {
                navigateToFragment(it.itemId, AboutFragment.newInstance())
                true
            }
            R.id.page_log -> {
                if (serviceBound) {
                    navigateToFragment(it.itemId, LogFragment.newInstance())
                } else {
                    navigateToFragment(it.itemId, LogNotAvailableFragment.newInstance())
                }
                true
            }
            R.id.page_welcome -> {
                navigateToFragment(it.itemId, WelcomeFragment.newInstance())
                true
            }
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The handler runs on the main looper, so view model updates from service replies happen
        // on the main thread.
        activityHandler = ActivityHandler(mainLooper)
        activityMessenger = Messenger(activityHandler)
        // Activity result launchers have to be registered before the activity reaches STARTED,
        // which is why both are created here rather than when they are first used.
        launcherDefaultSmsHandlerSelector = createLauncherDefaultSmsHandlerSelector()
        launcherQrCodeScanner = createLauncherQrCodeScanner()
        NotificationUtils.init(this)

        viewModel.serviceStateChangeRequest.observe(this, serviceStateChangeRequestObserver)
        viewModel.serviceStateChangeRequestHttp.observe(this, serviceStateChangeRequestHttpObserver)
        viewModel.loggingServiceStateChangeRequest.observe(this, loggingServiceStateChangeRequestObserver)
        viewModel.setAsDefaultSmsHandlerRequest.observe(this, setAsDefaultSmsHandlerRequestObserver)
        viewModel.serviceMessageRequest.observe(this, serviceMessageRequestObserver)
        viewModel.scanQrCodeRequest.observe(this, scanQrCodeRequestObserver)

        setContentView(R.layout.activity_main)

        // Id 0 is not a menu id. It records the welcome page as selected without matching any tab,
        // so a first tap on the welcome tab still replaces the fragment.
        navigateToFragment(0, WelcomeFragment.newInstance())

        val navView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        navView.setOnItemSelectedListener(selectedListener)

        // With flag 0, neither binding starts its service. Each one connects only once its service
        // is running, whether it was started earlier or is started later.
        bindService()
        bindService(Intent(this, HttpServerService::class.java), httpServiceConnection, 0)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Both messages go out before unbindService sets serviceBound to false; after that point
        // sendMessage would discard them.
        sendMessage(31)
        sendMessage(SmsServerService.MSG_CLIENT_UNREGISTER)
        unbindService()
        unbindService(httpServiceConnection)
    }

    /**
     * A running MCP service gets the license through its broadcast receiver and restarts with it;
     * without a running service the broadcast reaches no one.
     */
    override fun restartMcpServiceIfBound() {
        McpServerService.sendLicenseInfoChangedBroadcast(this, LicenseManager.getLicenseInfo(this))
    }

    override fun onStart() {
        super.onStart()

        viewModel.refreshServiceState()
    }

    override fun onResume() {
        super.onResume()

        // The role is checked again on every resume, so a default SMS app chosen in system
        // settings while this activity was paused is picked up here.
        val isDefaultSmsHandler = isDefaultSmsHandler()
        setupSmsReceivedBroadcastReceiver(isDefaultSmsHandler)
        viewModel.setIsDefaultSmsHandler(isDefaultSmsHandler)
    }

    // Permissions
    private fun checkPermissions(): Boolean {
        // Goes through the manifest's requested permissions in order. It stops at the first one
        // missing, starts handling for it and returns false, and it returns true only when every
        // entry passes.
        val requestedPermissions = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        for (permission in requestedPermissions) {
            if (!checkPermission(permission, requestedPermissions)) {
                requirePermission(permission, requestedPermissions)
                return false
            }
        }
        return true
    }

    private fun checkPermission(permission: String, permissions: Array<String>): Boolean {
        return when (permission) {
            // MANAGE_EXTERNAL_STORAGE cannot be granted at runtime. Below Android R it counts as
            // granted; from R on it is read from isExternalStorageManager.
            Manifest.permission.MANAGE_EXTERNAL_STORAGE -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    true
                } else {
                    Environment.isExternalStorageManager()
                }
            }
            else -> {
                val permissionCheckStatus = PermissionChecker.checkSelfPermission(this, permission)
                permissionCheckStatus == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    private fun requirePermission(permission: String, permissions: Array<String>) {
        when (permission) {
            Manifest.permission.MANAGE_EXTERNAL_STORAGE -> showDialogAccessExternalStorage()
            else -> {
                // When a rationale is due, the explanation dialog comes first and its OK button
                // makes the request. Either way the whole manifest list is requested, not just the
                // missing permission.
                if (shouldShowRequestPermissionRationale(permission)) {
                    showDialogGrantPermissions(permissions)
                } else {
                    requestPermissions(permissions, REQUEST_CODE_PERMISSIONS)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_PERMISSIONS -> {
                // Pairs each name with the grant result at the same index, skipping
                // MANAGE_EXTERNAL_STORAGE. For example, [SEND_SMS, MANAGE_EXTERNAL_STORAGE] with
                // [GRANTED, DENIED] gives an empty list, and the flow moves on to the storage
                // check.
                val permissionsNotGranted = permissions.filterIndexed { index, permission ->
                    permission != Manifest.permission.MANAGE_EXTERNAL_STORAGE && grantResults[index] != PackageManager.PERMISSION_GRANTED
                }
                if (permissionsNotGranted.isNotEmpty()) {
                    showDialogLackOfPermissions()
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                    showDialogAccessExternalStorage()
                    return
                }
                // startService runs checkPermissions again. If anything is still missing, it
                // starts another request instead of starting the service.
                startService()
            }
        }
    }

    // Dialogs
    private fun showDialogGrantPermissions(permissions: Array<String>) {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.grant_permissions_title)
        dialog.setMessage(R.string.grant_permissions_content)
        // OK requests the full list again. Cancel shows a toast and asks the view model to refresh
        // the service state, because the start did not happen.
        dialog.setNeutralButton("OK") { _, _ ->
            requestPermissions(permissions, REQUEST_CODE_PERMISSIONS)
        }
        dialog.setNegativeButton("Cancel") { d, _ ->
            d.cancel()
            Toast.makeText(applicationContext, "Failed to start SMS service due to lack of permissions.", Toast.LENGTH_LONG).show()
            viewModel.refreshServiceState()
        }
        dialog.create().show()
    }

    private fun showDialogLackOfPermissions() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.lack_of_permissions_title)
        dialog.setMessage(R.string.lack_of_permissions_content)
        // Opens this app's details page in system settings, where the user can grant permissions
        // by hand.
        dialog.setNeutralButton("Open settings") { _, _ ->
            showSettingsApplicationDetails()
        }
        dialog.setNegativeButton("Cancel") { d, _ ->
            d.cancel()
            Toast.makeText(applicationContext, "Failed to start SMS service due to lack of permissions.", Toast.LENGTH_LONG).show()
            viewModel.refreshServiceState()
        }
        dialog.create().show()
    }

    private fun showDialogAccessExternalStorage() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.access_external_storage_title)
        dialog.setMessage(R.string.access_external_storage_content)
        dialog.setNeutralButton("OK") { _, _ ->
            showSettingsManageExternalStorage()
        }
        dialog.setNegativeButton("Cancel") { d, _ ->
            d.cancel()
            Toast.makeText(applicationContext, "Failed to start SMS service due to lack of permissions.", Toast.LENGTH_LONG).show()
            viewModel.refreshServiceState()
        }
        dialog.create().show()
    }

    /**
     * Cancel only closes the dialog. startService does not wait for this dialog, so the service is
     * started whatever the user picks.
     */
    private fun showDialogIgnoreBatteryOptimizations() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.ignore_battery_optimizations_title)
        dialog.setMessage(R.string.ignore_battery_optimizations_content)
        dialog.setNeutralButton("OK") { _, _ ->
            showSettingsIgnoreBatteryOptimizations()
        }
        dialog.setNegativeButton("Cancel") { d, _ ->
            d.cancel()
        }
        dialog.create().show()
    }

    private fun showDialogSetAsDefaultSmsHandler() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.default_sms_handler_title)
        dialog.setMessage(R.string.default_sms_handler_content)
        dialog.setNeutralButton("OK") { _, _ ->
            requestSetAsDefaultSmsHandler()
        }
        dialog.setNegativeButton("Cancel") { d, _ ->
            d.cancel()
        }
        dialog.create().show()
    }

    private fun showSettingsApplicationDetails() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:${packageName}")
        startActivity(intent)
    }

    private fun showSettingsManageExternalStorage() {
        // If the intent aimed at this package cannot be started, the general all-files-access
        // screen opens instead.
        try {
            val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
            intent.data = Uri.parse("package:${packageName}")
            startActivity(intent)
        } catch (e: Throwable) {
            startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
        }
    }

    private fun showSettingsIgnoreBatteryOptimizations() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        intent.data = Uri.parse("package:${packageName}")
        startActivity(intent)
    }

    // Service
    private fun startService() {
        // A bound service is already running, so nothing happens. Otherwise the permission check
        // can stop the start here and continue it later from onRequestPermissionsResult.
        if (serviceBound) {
            return
        }
        if (!checkPermissions()) {
            return
        }

        requestIgnoreBatteryOptimizations()
        bindService()

        val serviceIntent = Intent(this, SmsServerService::class.java)
        // Starting the service is what lets the flag-0 binding connect. onServiceConnected then
        // sets serviceBound and registers the client.
        startService(serviceIntent)
    }

    private fun stopService() {
        if (!serviceBound) {
            return
        }

        // Unregister is sent before stop, and both need serviceBound to be true. A call made while
        // not bound does nothing at all.
        sendMessage(SmsServerService.MSG_CLIENT_UNREGISTER)
        sendMessage(SmsServerService.MSG_SERVICE_STOP)
    }

    private fun bindService() {
        val intent = Intent(this, SmsServerService::class.java)
        bindService(intent, serviceConnection, 0)
    }

    private fun unbindService() {
        // The binding from bindService() stays registered while the service is not running too,
        // so it is released whether or not the service is connected.
        unbindService(serviceConnection)
        serviceBound = false
    }

    /**
     * data may be null. Messages are dropped while unbound, and a RemoteException from send is
     * caught, so the message is lost without any error reaching the caller.
     */
    private fun sendMessage(messageCode: Int, data: Bundle? = null) {
        if (!serviceBound) {
            return
        }

        val message = Message.obtain(null, messageCode)
        message.data = data
        message.replyTo = activityMessenger
        try {
            serviceMessenger?.send(message)
        } catch (e: RemoteException) {
        }
    }

    // Power manager
    private fun requestIgnoreBatteryOptimizations() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The dialog is shown only when the package is not already exempt from battery
        // optimizations.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return
        }
        showDialogIgnoreBatteryOptimizations()
    }

    // Set as default SMS handler
    private fun requestSetAsDefaultSmsHandler() {
        // Below Android Q, the system's change-default intent is used with this package name as an
        // extra. From Q on, a request for the SMS role is made through RoleManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).apply {
                putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
            }
            launcherDefaultSmsHandlerSelector.launch(intent)
        } else {
            val roleManager = getSystemService(Context.ROLE_SERVICE) as RoleManager
            val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
            launcherDefaultSmsHandlerSelector.launch(intent)
        }
    }

    private fun isDefaultSmsHandler(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Telephony.Sms.getDefaultSmsPackage(this) == packageName
        } else {
            val roleManager = getSystemService(Context.ROLE_SERVICE) as RoleManager
            // If the SMS role does not exist on the device, the app is reported as not being the
            // default handler.
            if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                return false
            }
            return roleManager.isRoleHeld(RoleManager.ROLE_SMS)
        }
    }

    private fun createLauncherDefaultSmsHandlerSelector(): ActivityResultLauncher<Intent> {
        return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val isDefaultSmsHandler = result.resultCode == Activity.RESULT_OK
            viewModel.setIsDefaultSmsHandler(isDefaultSmsHandler)
        }
    }

    /**
     * The scanner answers with the QR code's text in SCAN_RESULT: the client config as JSON
     * ({"host", "port", "username", "password"}); the SIM of the tapped row switches to client mode.
     */
    private fun createLauncherQrCodeScanner(): ActivityResultLauncher<Intent> {
        return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val text = result.data?.getStringExtra(EXTRA_SCAN_RESULT) ?: return@registerForActivityResult
            val config = runCatching { Gson().fromJson(text, SmsServiceConfigClient::class.java) }.getOrNull()
                ?: return@registerForActivityResult
            viewModel.requestStartClient(StartClientRequest(qrCodeSimSlotIndex, config.host, config.port, config.username, config.password))
        }
    }

    /**
     * When this app is the default SMS handler, the received-SMS receiver is disabled; otherwise
     * it is enabled. In both cases the manifest default counts as enabled.
     */
    private fun setupSmsReceivedBroadcastReceiver(isDefaultSmsHandler: Boolean) {
        val componentName = ComponentName(this, SmsReceivedBroadcastReceiver::class.java)
        if (isDefaultSmsHandler) {
            disableComponent(componentName, true)
        } else {
            enableComponent(componentName, true)
        }
    }

    private fun enableComponent(componentName: ComponentName, enabledByDefault: Boolean) {
        if (isComponentEnabled(componentName, enabledByDefault)) {
            return
        }
        // With enabledByDefault set to true, enabling resets the state to DEFAULT, so the manifest
        // setting decides. For example, a DISABLED receiver becomes DEFAULT, which
        // isComponentEnabled then reads as enabled.
        val newState = if (enabledByDefault) PackageManager.COMPONENT_ENABLED_STATE_DEFAULT else PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        packageManager.setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP)
    }

    private fun disableComponent(componentName: ComponentName, enabledByDefault: Boolean) {
        if (!isComponentEnabled(componentName, enabledByDefault)) {
            return
        }
        val newState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // DONT_KILL_APP changes the component's state without killing the app's process.
        packageManager.setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP)
    }

    private fun isComponentEnabled(componentName: ComponentName, enabledByDefault: Boolean): Boolean {
        // DEFAULT follows enabledByDefault, and DISABLED is false. Every other state, ENABLED
        // included, counts as enabled.
        return when (packageManager.getComponentEnabledSetting(componentName)) {
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> enabledByDefault
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
            else -> true
        }
    }

    // Fragments
    private fun navigateToFragment(itemId: Int, fragment: Fragment) {
        // Tapping the tab that is already selected does not replace the fragment, so the one on
        // screen keeps its state.
        if (menuItemIdSelected == itemId) {
            return
        }
        menuItemIdSelected = itemId
        supportFragmentManager.beginTransaction().run {
            replace(R.id.fragmentContainerView, fragment)
            commit()
        }
    }

    // Handlers
    inner class ActivityHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Ignore messages while not bound to the service
            if (!serviceBound) {
                return
            }

            val data = msg.data
            when (msg.what) {
                SmsServerService.MSG_DETAILS_UPDATE -> {
                    // A bundle that fromBundle cannot read returns from handleMessage and drops
                    // the message; the branches below that use ?: return behave the same way.
                    val connectionItemDetails = ConnectionItemDetails.fromBundle(data) ?: return
                    viewModel.addOrUpdateConnectionDetails(connectionItemDetails)
                }
                SmsServerService.MSG_DETAILS_CLEAR -> viewModel.clearConnectionDetails()
                SmsServerService.MSG_DETAILS_SMS_TRAFFIC_DATA -> viewModel.updateSmsTrafficData(SmsTrafficData.fromBundle(data) ?: return)
                // The source names are read as a string array stored under the key "data".
                SmsServerService.MSG_LOG_SOURCE_NAMES -> viewModel.setLogSourceNames(data.getStringArray("data")?.toList() ?: return)
                // Code 33 adds the decoded entry to the list, while code 32 replaces the whole
                // list. Both pass the pair's first and second values to the view model unchanged.
                33 -> {
                    val logEntry = OzLogEntry.fromBundle(data) ?: return
                    viewModel.addToLogEntryList(logEntry.first, logEntry.second)
                }
                32 -> {
                    val logEntries = OzLogEntry.fromBundle(data) ?: return
                    viewModel.replaceLogEntryList(logEntries.first, logEntries.second)
                }
            }
        }
    }
}
