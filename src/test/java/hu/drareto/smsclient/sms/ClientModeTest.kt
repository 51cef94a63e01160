/*
 * Plays the application server against the phone in client mode. Each test opens loopback
 * listeners, the phone dials in, and Peer exchanges ETX-ended JSON frames with it. The first test
 * drives the link through login, keepalive, a drop and reconnect, a temporary and then a permanent
 * redirect, and a refused login. Along the way it checks the saved client config and the row's
 * link text. The second test checks that ProtocolTcpClient writes a 16 MiB frame in full.
 */
package hu.drareto.smsclient.sms

import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.service.config.SmsServiceConfigClient
import hu.drareto.smsclient.service.pdu.Pdu
import hu.drareto.smsclient.service.protocol.tcpclient.ProtocolTcpClient
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Client mode: the phone connects to the application server and logs in, answers keepalives,
 * reconnects when dropped, follows redirects, and stops on a refused login.
 */
@RunWith(RobolectricTestRunner::class)
class ClientModeTest {

    @get:Rule
    val host = SmsServiceRule()

    /**
     * Port 0 takes any free port; the listener accepts only loopback connections, with a backlog
     * of 5.
     */
    private fun listener() = ServerSocket(0, 5, InetAddress.getLoopbackAddress())

    /**
     * Asserts that the phone's login frame carries the expected username, the connection name Sim0
     * and a fixed connection id. It then answers with the login's own sequence, adding an error
     * message for any status other than ok.
     */
    private fun login(peer: Peer, username: String, status: String = "ok") {
        val login = peer.receive("login")
        assertEquals(listOf(username, "Sim0", "843863ab2bca33acbbca77348f3cd0bd"), listOf(login("username"), login("connectionname"), login("connectionid")))
        peer.send("login_resp", login["sequence"].asInt, "status" to status, "errormessage" to if (status == "ok") "" else "Invalid username or password.")
    }

    @Test
    fun logsInKeepsAliveReconnectsFollowsRedirectsAndStopsOnRefusal() {
        val a = listener()
        val b = listener()
        val c = listener()
        host.config.setConfigClient(0, SmsServiceConfigClient("127.0.0.1", a.localPort, "u", "p"))
        host.config.setIsClient(0, true)
        host.start()

        var peer = Peer.accept(a)
        login(peer, "u")
        assertTrue(AndroidHost.waitFor { host.details[0]?.link == "Connected." })
        peer.send("keepalive", 1)
        // keepalive_resp must echo the keepalive's sequence.
        assertEquals(1, peer.receive("keepalive_resp")["sequence"].asInt)

        peer.close()
        // After the drop, the phone must dial the same listener a again and log in anew.
        peer = Peer.accept(a)
        login(peer, "u")

        peer.send("redirect", 3, "host" to "127.0.0.1", "port" to b.localPort, "username" to "u2", "password" to "p2", "type" to "temporary")
        val second = Peer.accept(b)
        login(second, "u2")
        // A temporary redirect leaves the stored client config pointing at a's port.
        assertEquals(a.localPort, host.config.getConfigClient(0)!!.port)

        second.send("redirect", 1, "host" to "127.0.0.1", "port" to c.localPort, "username" to "u3", "password" to "p3", "type" to "permanent")
        login(Peer.accept(c), "u3", "error")
        // A permanent redirect is saved to the config, even though the login on c is then refused.
        assertEquals(SmsServiceConfigClient("127.0.0.1", c.localPort, "u3", "p3"), host.config.getConfigClient(0))
        assertTrue(AndroidHost.waitFor { host.details[0]?.link == "The QR code has expired." })
        // After the refusal the phone must not dial again, so this accept is expected to time out
        // after 3 s.
        c.soTimeout = 3000
        assertTrue(runCatching { c.accept() }.isFailure)
    }

    @Test
    fun frameLargerThanTheSocketBufferIsWrittenWhole() {
        // With a 4096-byte receive buffer, the 16 MiB frame cannot go out in one write; readNBytes
        // then checks that every byte arrived.
        val a = listener().apply { receiveBufferSize = 4096 }
        val client = ProtocolTcpClient("127.0.0.1", a.localPort, "")
        runBlocking { client.connect() }
        val socket = a.accept().apply { soTimeout = 5000 }
        assertTrue(AndroidHost.waitFor { client.isConnected })
        val bytes = ByteArray(16 shl 20) { 'x'.code.toByte() }
        runBlocking { client.sendData(Pdu(bytes)) }
        assertEquals(bytes.size, socket.getInputStream().readNBytes(bytes.size).size)
        runBlocking { client.disconnect("done") }
    }
}
