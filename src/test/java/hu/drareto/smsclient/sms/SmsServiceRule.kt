package hu.drareto.smsclient.sms

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.service.SmsServerService
import hu.drareto.smsclient.service.config.SmsServerServiceConfig
import org.junit.rules.ExternalResource

/**
 * A device with the given SIMs; start() starts SmsServerService by intent with a client bound to
 * it (as the welcome page is), and the service is stopped after the test.
 */
class SmsServiceRule(private val simCount: Int = 1) : ExternalResource() {

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {}
        override fun onServiceDisconnected(name: ComponentName) {}
    }
    private val intent get() = Intent(AndroidHost.app, SmsServerService::class.java)

    val config get() = SmsServerServiceConfig.getInstance(AndroidHost.app)
    val service get() = AndroidHost.service(SmsServerService::class.java)

    override fun before() = AndroidHost.setUp(simCount)

    fun start(bound: Boolean = true) {
        if (bound) AndroidHost.app.bindService(intent, connection, 0)
        AndroidHost.app.startService(intent)
        AndroidHost.idle()
    }

    override fun after() {
        AndroidHost.app.stopService(intent)
        AndroidHost.idle()
    }
}
