package hu.drareto.smsclient.host

import android.app.AppOpsManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.telephony.SubscriptionManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowService
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowEnvironment

/**
 * The Android system's part under Robolectric (the host, not the app): a device with active SIMs
 * and the manifest's permissions granted, and the service lifecycle as Android runs it: started
 * services are created and get onStartCommand, bindings without BIND_AUTO_CREATE wait until the
 * service runs, stopSelf and stopService destroy it and bound clients get onServiceDisconnected.
 * The two shadows below are registered in robolectric.properties.
 */
object AndroidHost {

    private class Running(val controller: ServiceController<out Service>, val binder: IBinder?)

    private val running = mutableMapOf<ComponentName, Running>()
    private val bindings = mutableMapOf<ServiceConnection, ComponentName>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * A device with the given number of active SIMs (slot i has subscription id i + 1).
     */
    fun setUp(simCount: Int = 2) {
        running.clear()
        bindings.clear()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions)
        // Shared storage, and all-files access, which the system grants through its own settings screen.
        ShadowEnvironment.addExternalDir("storage")
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val sims = (0 until simCount).map {
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(it + 1).setSimSlotIndex(it).setDisplayName("SIM ${it + 1}").setNumber("+3630000000$it")
                .buildSubscriptionInfo()
        }
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(sims)
    }

    fun <T : Service> service(cls: Class<T>): T? = running[ComponentName(app, cls)]?.controller?.get() as T?

    /**
     * Runs the main looper until nothing is left for now.
     */
    fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Idles the main looper until the condition holds or the time is up.
     */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition())
                return true
            Thread.sleep(20)
        }
        return condition()
    }

    internal fun start(intent: Intent): ComponentName {
        val component = resolve(intent)
        main.post {
            val record = running[component] ?: create(component, intent)
            record.controller.startCommand(0, 1)
        }
        return component
    }

    internal fun bind(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
        val component = resolve(intent)
        bindings[connection] = component
        main.post {
            val record = running[component]
            if (record == null) {
                // create() connects the waiting bindings, this one included.
                if (flags and Context.BIND_AUTO_CREATE != 0)
                    create(component, intent)
                return@post
            }
            if (bindings[connection] == component)
                connection.onServiceConnected(component, record.binder)
        }
        return true
    }

    internal fun unbind(connection: ServiceConnection) {
        bindings.remove(connection)
    }

    internal fun stop(component: ComponentName) {
        main.post {
            val record = running.remove(component) ?: return@post
            record.controller.destroy()
            bindings.filterValues { it == component }.keys.forEach { it.onServiceDisconnected(component) }
        }
    }

    private fun create(component: ComponentName, intent: Intent): Running {
        val cls = Class.forName(component.className) as Class<Service>
        val controller = Robolectric.buildService(cls, intent).create()
        val record = Running(controller, controller.get().onBind(intent))
        running[component] = record
        bindings.filterValues { it == component }.keys.forEach { it.onServiceConnected(component, record.binder) }
        return record
    }

    private fun resolve(intent: Intent): ComponentName =
        intent.component ?: error("Only explicit service intents are supported: $intent")
}

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class HostContextImpl : ShadowContextImpl() {

    @Implementation
    override fun startService(service: Intent): ComponentName = AndroidHost.start(service)

    @Implementation
    override fun stopService(name: Intent): Boolean {
        AndroidHost.stop(name.component!!)
        return true
    }

    @Implementation
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean = AndroidHost.bind(intent, conn, flags)

    @Implementation
    override fun unbindService(conn: ServiceConnection) = AndroidHost.unbind(conn)
}

@Implements(Service::class)
class HostService : ShadowService() {
    @RealObject
    private lateinit var service: Service

    @Implementation
    override fun stopSelf() {
        AndroidHost.stop(ComponentName(service, service.javaClass))
    }

    @Implementation
    override fun stopSelf(startId: Int) = stopSelf()
}
