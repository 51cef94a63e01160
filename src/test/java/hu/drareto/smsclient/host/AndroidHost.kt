package hu.drareto.smsclient.host

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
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
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.telephony.SubscriptionManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBroadcastReceiver
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowService
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The Android system's part under Robolectric (the host, not the app): a device with active SIMs
 * and the manifest's permissions granted, and the service lifecycle as Android runs it: started
 * services are created and get onStartCommand, bindings without BIND_AUTO_CREATE wait until the
 * service runs, stopSelf and stopService destroy it and bound clients get onServiceDisconnected.
 * The shadows below (services, contexts, receivers' peekService) are registered in robolectric.properties.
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
        // Services left running by an earlier test end as the system would end them.
        running.values.forEach { runCatching { it.controller.destroy() } }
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
        // Each subscription has its own TelephonyManager (roaming state), as createForSubscriptionId gives.
        sims.forEach {
            val manager = ReflectionHelpers.callConstructor(TelephonyManager::class.java,
                ClassParameter.from(Context::class.java, app), ClassParameter.from(Int::class.javaPrimitiveType, it.subscriptionId))
            shadowOf(app.getSystemService(TelephonyManager::class.java)).setTelephonyManagerForSubscriptionId(it.subscriptionId, manager)
        }
        Robolectric.setupContentProvider(SmsInboxStandInProvider::class.java, "sms")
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

    /**
     * Whether the network of SIM slot's subscription is roaming.
     */
    fun setRoaming(slot: Int, roaming: Boolean) = shadowOf(
        app.getSystemService(TelephonyManager::class.java).createForSubscriptionId(slot + 1)).setIsNetworkRoaming(roaming)

    /**
     * Takes the SMS that SIM slot's SmsManager was last asked to send (Robolectric's shadow keeps it
     * with its PendingIntents), or null.
     */
    fun takeSms(slot: Int): Sms? {
        val shadow = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(slot + 1))
        val text = shadow.lastSentTextMessageParams
        val multipart = shadow.lastSentMultipartTextMessageParams
        shadow.clearLastSentTextMessageParams()
        shadow.clearLastSentMultipartTextMessageParams()
        text?.let { return Sms(it.destinationAddress, listOf(it.text), listOf(it.sentIntent), listOf(it.deliveryIntent)) }
        return multipart?.let { Sms(it.destinationAddress, it.parts, it.sentIntents, it.deliveryIntents.orEmpty()) }
    }

    /**
     * A text handed to SmsManager, one entry per part.
     */
    class Sms(val to: String, val parts: List<String>, val sentIntents: List<PendingIntent>, val deliveryIntents: List<PendingIntent>) {

        /**
         * The radio's answer per part, as the platform sends it: the result code alone
         * (Activity.RESULT_OK, or an SmsManager.RESULT_ERROR_* code).
         */
        fun submitted(resultCode: Int = Activity.RESULT_OK) = sentIntents.forEach { it.send(app, resultCode, null) }

        /**
         * The network's status report per part, as the platform sends it: RESULT_OK and the
         * 3GPP SMS-STATUS-REPORT PDU in "pdu" with "format"; TP-Status 0 is delivered, 0x40 and up
         * permanent failures.
         */
        fun delivered(status: Int = 0) = deliveryIntents.forEachIndexed { part, it ->
            val pdu = byteArrayOf(0, 0x06, part.toByte()) + address(to) + TIMESTAMP + TIMESTAMP + byteArrayOf(status.toByte())
            it.send(app, Activity.RESULT_OK, Intent().putExtra("pdu", pdu).putExtra("format", "3gpp"))
        }
    }

    /**
     * An incoming SMS on the SIM slot, broadcast as the telephony stack does (SMS_RECEIVED, one
     * 3GPP SMS-DELIVER PDU per part, the slot and subscription extras); the text goes as UCS-2.
     */
    fun receiveSms(slot: Int, from: String, text: String) {
        val pdus = text.chunked(67).map { part ->
            val body = part.toByteArray(Charsets.UTF_16BE)
            byteArrayOf(0, 0x04) + address(from) + byteArrayOf(0, 0x08) + TIMESTAMP + byteArrayOf(body.size.toByte()) + body
        }
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus.toTypedArray<Any>()).putExtra("format", "3gpp")
            .putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, slot).putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, slot + 1)
        app.sendBroadcast(intent, android.Manifest.permission.RECEIVE_SMS)
    }

    /** 2025-01-01 12:00:00 UTC in semi-octets. */
    private val TIMESTAMP = byteArrayOf(0x52, 0x10, 0x10, 0x21, 0, 0, 0)

    /** A 3GPP address: digit count, international type, swapped BCD digits. */
    private fun address(number: String): ByteArray {
        val digits = number.trimStart('+')
        val bcd = (digits + "F").chunked(2).filter { it.length == 2 }.map { ("" + it[1] + it[0]).toInt(16).toByte() }
        return byteArrayOf(digits.length.toByte(), 0x91.toByte()) + bcd
    }

    /**
     * BroadcastReceiver.peekService: the binder of a running service that a client has bound.
     */
    internal fun peek(intent: Intent): IBinder? {
        val component = resolve(intent)
        return if (bindings.containsValue(component)) running[component]?.binder else null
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

@Implements(BroadcastReceiver::class)
class HostBroadcastReceiver : ShadowBroadcastReceiver() {
    @Implementation
    fun peekService(myContext: Context, service: Intent): IBinder? = AndroidHost.peek(service)
}
