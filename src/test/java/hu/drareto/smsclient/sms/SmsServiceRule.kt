package hu.drareto.smsclient.sms

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.service.SmsServerService
import hu.drareto.smsclient.service.config.SmsServerServiceConfig
import hu.drareto.smsclient.service.pojo.ConnectionItemDetails
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource

/**
 * A device with the given SIMs; start() starts SmsServerService by intent with a client bound to
 * it (as the welcome page is), and the service is stopped after the test.
 */
class SmsServiceRule(private val simCount: Int = 1) : ExternalResource() {

    /** The latest row details (what 20) per SIM slot, as the welcome page gets them. */
    val details = mutableMapOf<Int, ConnectionItemDetails>()
    private val replies = Messenger(Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == SmsServerService.MSG_DETAILS_UPDATE)
            ConnectionItemDetails.fromBundle(msg.data)?.let { details[it.simSlotIndex] = it }
        true
    })

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) =
            Messenger(service).send(Message.obtain(null, SmsServerService.MSG_CLIENT_REGISTER).apply { replyTo = replies })
        override fun onServiceDisconnected(name: ComponentName) {}
    }
    private val intent get() = Intent(AndroidHost.app, SmsServerService::class.java)

    val config get() = SmsServerServiceConfig.getInstance(AndroidHost.app)
    val service get() = AndroidHost.service(SmsServerService::class.java)

    override fun before() {
        AndroidHost.setUp(simCount)
        // The settings singleton outlives a test: every slot starts in server mode with defaults.
        (0 until simCount).forEach {
            config.removeConfigClient(it)
            config.setIsClient(it, false)
            config.setIsIncomingSmsForwardingEnabled(it, true)
            config.setIsSendingSmsWhileRoamingEnabled(it, false)
        }
    }

    fun start(bound: Boolean = true) {
        if (bound) AndroidHost.app.bindService(intent, connection, 0)
        AndroidHost.app.startService(intent)
        AndroidHost.idle()
    }

    /**
     * The next SMS the SIM's SmsManager is asked to send.
     */
    fun sentSms(slot: Int = 0): AndroidHost.Sms {
        var sms: AndroidHost.Sms? = null
        assertTrue("no SMS sent", AndroidHost.waitFor { sms = AndroidHost.takeSms(slot); sms != null })
        return sms!!
    }

    override fun after() {
        AndroidHost.app.stopService(intent)
        AndroidHost.idle()
    }
}
