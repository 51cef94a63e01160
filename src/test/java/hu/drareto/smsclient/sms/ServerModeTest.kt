/*
 * Checks server mode end to end through SmsServiceRule with two SIMs. The test plays the
 * application server over Peer, while AndroidHost records each SMS handed to SmsManager and lets
 * the test fire its submit and delivery results. The first two tests cover login, sending,
 * multipart failure, failed delivery status and per-SIM report routing. The last two drive
 * Protocol and ProtocolSmsManager directly, without the service: one checks that a rejection below
 * raises onSubmitFailed once on the layer above, the other that a timed-out multipart SMS no
 * longer counts toward the part limit.
 */
package hu.drareto.smsclient.sms

import android.telephony.SmsManager
import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.service.pojo.SimCard
import hu.drareto.smsclient.service.protocol.ProcessResult
import hu.drareto.smsclient.service.protocol.Protocol
import hu.drareto.smsclient.service.protocol.smsmanager.ProtocolSmsManager
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsSubmit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

    /**
     * Two SIM slots, so reportsOfEachSimReachTheirOwnMessage has a second port and SmsManager.
     */
    @get:Rule
    val host = SmsServiceRule(2)

    @Test
    fun peerLogsInSendsSmsAndGetsReports() {
        host.start()
        val server = host.config.getOrCreateConfigServer(0)
        val peer = Peer.connect(server.port)

        peer.send("sms", 1, "messageid" to "m0", "originator" to "", "recipient" to "+36301234567", "payload" to "Hi", "tags" to "")
        // An sms frame sent before login is answered with an error rather than ignored.
        assertEquals("Login required.", peer.receive("sms_resp")("errormessage"))
        peer.send("login", 3, "username" to server.username, "password" to "wrong", "system" to "test")
        // A wrong password is refused, and the same connection can still log in afterwards.
        assertEquals("Invalid username or password.", peer.receive("login_resp")("errormessage"))
        peer.send("login", 5, "username" to server.username, "password" to server.password, "system" to "test")
        assertEquals("ok", peer.receive("login_resp")("status"))

        peer.send("sms", 7, "messageid" to "m1", "originator" to "", "recipient" to "+36301234567", "payload" to "Hello", "tags" to "")
        assertEquals("ok", peer.receive("sms_resp")("status"))
        // sentSms waits until the SIM's SmsManager is asked to send; submitted and delivered then
        // play back the radio results that produce the deliveryreport.
        val sms = host.sentSms()
        assertEquals(listOf("Hello"), sms.parts)
        sms.submitted()
        sms.delivered()
        val report = peer.receive("deliveryreport")
        assertEquals(listOf("m1", "+36301234567", "ok"), listOf(report("messageid"), report("recipient"), report("status")))
        peer.send("deliveryreport_resp", report["sequence"].asInt, "messageid" to "m1", "status" to "ok", "errormessage" to "")

        // A long text goes in parts; a part the radio fails to send fails the message.
        peer.send("sms", 9, "messageid" to "m2", "originator" to "", "recipient" to "+36301234567", "payload" to "x".repeat(200), "tags" to "")
        val long = host.sentSms()
        // 200 characters do not fit in one part, so two are sent. A single failed submit result is
        // enough for an error report with the generic-failure text.
        assertEquals(2, long.parts.size)
        long.submitted(SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        val failed = peer.receive("deliveryreport")
        assertEquals(listOf("m2", "error", "Generic failure cause."), listOf(failed("messageid"), failed("status"), failed("errormessage")))

        // A status report with a permanent error (TP-Status 0x41) reaches the peer as failed.
        peer.send("sms", 11, "messageid" to "m3", "originator" to "", "recipient" to "+36301234567", "payload" to "Bye", "tags" to "")
        val bye = host.sentSms()
        bye.submitted()
        // delivered takes the status value to report.
        bye.delivered(0x41)
        val undelivered = peer.receive("deliveryreport")
        assertEquals(listOf("m3", "error"), listOf(undelivered("messageid"), undelivered("status")))
    }

    @Test
    fun reportsOfEachSimReachTheirOwnMessage() {
        host.start()
        // Each slot has its own port and credentials. Both peers log in, and both later send sms
        // with sequence 3, so reports must be told apart by slot, not by sequence.
        val peers = (0..1).map { slot ->
            val server = host.config.getOrCreateConfigServer(slot)
            Peer.connect(server.port).apply {
                send("login", 1, "username" to server.username, "password" to server.password, "system" to "test")
                receive("login_resp")
            }
        }
        peers[0].send("sms", 3, "messageid" to "sim0-msg", "originator" to "", "recipient" to "+36301111111", "payload" to "A", "tags" to "")
        val first = host.sentSms(0)
        // SIM1's message is sent before SIM0's results arrive, so both are outstanding when SIM0's
        // report is produced.
        peers[1].send("sms", 3, "messageid" to "sim1-msg", "originator" to "", "recipient" to "+36302222222", "payload" to "B", "tags" to "")
        host.sentSms(1)
        first.submitted()
        first.delivered()
        assertEquals("sim0-msg", peers[0].receive("deliveryreport")("messageid"))
    }

    @Test
    fun aSendRefusedBelowFailsOnceOnTheLayerAbove() = runBlocking {
        // below rejects every send; above overrides nothing, so its sendData reaches below through
        // addLayerBelow.
        val below = object : Protocol("below") {
            override suspend fun performSendData(data: Any) = ProcessResult.rejected("Connection lost.")
        }
        val above = object : Protocol("above") {}
        above.addLayerBelow(below)
        above.connect()
        var failures = 0
        // The counter is hooked after connect, and one sendData must raise it exactly once.
        above.onSubmitFailed += { _, _ -> failures++ }
        above.sendData("frame")
        assertEquals(1, failures)
    }

    @Test
    fun aMultipartSmsTimedOutWithoutSubmitReportsFreesAllItsParts() = runBlocking {
        // The manager runs without the service, on the test thread under runBlocking.
        val sms = ProtocolSmsManager(AndroidHost.app, SimCard(1, 0))
        val dao = sms.outgoingSmsDao
        val text = "x".repeat(400)
        sms.connect()
        sms.sendData(PduSmsSubmit("timedout", "", "+36301234567", text))
        // 31 days on, none of its three parts has reported; the timeout check runs on connect.
        withContext(Dispatchers.IO) {
            // Moving submitRequestedDate back 31 days makes the row old enough to time out. The
            // update runs on Dispatchers.IO because Room refuses the main thread.
            dao.update(dao.loadByTransferReferenceId("timedout")!!.apply { submitRequestedDate = submitRequestedDate.minusDays(31) })
        }
        var report: Any? = null
        // Hooked before the reconnect, so the report raised by the timeout check on connect is
        // caught.
        sms.onDataReceived += { _, args -> report = args.pdu }
        sms.disconnect("Test.")
        sms.connect()
        try {
            assertTrue(AndroidHost.waitFor { report != null })
            // 60 parts more are within the limit.
            repeat(20) { sms.sendData(PduSmsSubmit("part$it", "", "+36301234567", text)) }
            // The 20 new messages add 60 parts, and the limit check must still be false.
            assertFalse(sms.isOutgoingSmsPduLimitReached())
        } finally {
            // The SIM's report consumers are taken until the disconnect.
            sms.disconnect("Test.")
        }
    }
}
