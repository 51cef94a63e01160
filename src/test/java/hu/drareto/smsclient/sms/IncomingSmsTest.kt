package hu.drareto.smsclient.sms

import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedHandler
import hu.drareto.smsclient.service.connection.smsserver.database.StoredDataDatabase
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Incoming SMS reach the peer as sms frames; what arrives while the service does not run or the
 * peer is not logged in is stored and sent after login. The peer's answer is matched by sequence;
 * an unanswered frame is sent again with the same sequence.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingSmsTest {

    @get:Rule
    val host = SmsServiceRule()

    @Test
    fun storedWhileNotRunningOrNotLoggedInThenForwarded() {
        AndroidHost.receiveSms(0, "+36209876543", "while stopped")
        AndroidHost.idle()
        host.start()
        val server = host.config.getOrCreateConfigServer(0)
        val peer = Peer.connect(server.port)
        AndroidHost.receiveSms(0, "+36209876543", "before login")
        AndroidHost.waitFor(1000) { false }

        peer.send("login", 1, "username" to server.username, "password" to server.password, "system" to "test")
        val stored = (1..2).map { peer.receive("sms") }
        assertEquals(setOf("while stopped", "before login"), stored.map { it("payload") }.toSet())
        stored.forEach { peer.send("sms_resp", it["sequence"].asInt, "messageid" to it("messageid"), "status" to "ok", "errormessage" to "") }

        AndroidHost.receiveSms(0, "+36209876543", "after login")
        val sms = peer.receive("sms")
        assertEquals(listOf("+36209876543", "", "after login"), listOf(sms("originator"), sms("recipient"), sms("payload")))

        // Unanswered, the same frame comes again 5 s later; the answer stops it.
        val again = peer.receive("sms", 12000)
        assertEquals(listOf(sms["sequence"], sms("messageid")), listOf(again["sequence"], again("messageid")))
        peer.send("sms_resp", again["sequence"].asInt, "messageid" to again("messageid"), "status" to "ok", "errormessage" to "")
        AndroidHost.receiveSms(0, "+36209876543", "next")
        val next = peer.receive("sms", 12000)
        assertEquals("next", next("payload"))
        assertNotEquals(sms["sequence"], next["sequence"])
    }

    @Test
    fun receivedWhileRunningButTheSimHasNoConsumerIsStoredForItsNextOne() {
        host.start()
        Peer.connect(host.config.getOrCreateConfigServer(0).port)
        val handler = SmsReceivedHandler.getInstance(AndroidHost.app)
        val dao = StoredDataDatabase.getDatabase(AndroidHost.app, "sim0").smsReceivedDao()
        val io = Executors.newSingleThreadExecutor()
        // The SIM's link goes down (as while it reconnects); the service takes the SMS on its
        // main thread.
        io.submit { handler.unregisterConsumer(0) }.get()
        AndroidHost.receiveSms(0, "+36209876543", "while reconnecting")
        assertTrue(AndroidHost.waitFor { io.submit<Boolean> { dao.getAll().isNotEmpty() }.get() })

        val replayed = LinkedBlockingQueue<String>()
        io.submit { handler.registerConsumer(0) { replayed.add(it.payload) } }.get()
        assertEquals("while reconnecting", replayed.poll(10, TimeUnit.SECONDS))
        assertTrue(AndroidHost.waitFor { io.submit<Boolean> { dao.getAll().isEmpty() }.get() })
        io.submit { handler.unregisterConsumer(0) }.get()
    }
}
