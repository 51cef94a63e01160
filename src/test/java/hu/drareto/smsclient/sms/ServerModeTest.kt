package hu.drareto.smsclient.sms

import android.telephony.SmsManager
import hu.drareto.smsclient.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Server mode: the application server connects to the SIM's port, logs in and has the phone send
 * SMS; submit and delivery results come back as deliveryreport frames.
 */
@RunWith(RobolectricTestRunner::class)
class ServerModeTest {

    @get:Rule
    val host = SmsServiceRule()

    @Test
    fun peerLogsInSendsSmsAndGetsReports() {
        host.start()
        val server = host.config.getOrCreateConfigServer(0)
        val peer = Peer.connect(server.port)

        peer.send("sms", 1, "messageid" to "m0", "originator" to "", "recipient" to "+36301234567", "payload" to "Hi", "tags" to "")
        assertEquals("Login required.", peer.receive("sms_resp")("errormessage"))
        peer.send("login", 3, "username" to server.username, "password" to "wrong", "system" to "test")
        assertEquals("Invalid username or password.", peer.receive("login_resp")("errormessage"))
        peer.send("login", 5, "username" to server.username, "password" to server.password, "system" to "test")
        assertEquals("ok", peer.receive("login_resp")("status"))

        peer.send("sms", 7, "messageid" to "m1", "originator" to "", "recipient" to "+36301234567", "payload" to "Hello", "tags" to "")
        assertEquals("ok", peer.receive("sms_resp")("status"))
        AndroidHost.waitFor { AndroidHost.lastSms(0) != null }
        val sms = AndroidHost.lastSms(0)!!
        assertEquals(listOf("Hello"), sms.parts)
        sms.submitted()
        sms.delivered()
        val report = peer.receive("deliveryreport")
        assertEquals(listOf("m1", "+36301234567", "ok"), listOf(report("messageid"), report("recipient"), report("status")))
        peer.send("deliveryreport_resp", report["sequence"].asInt, "messageid" to "m1", "status" to "ok", "errormessage" to "")
    }
}
