/*
 * Drives MainActivity under Robolectric with two SIMs and checks the welcome page against the
 * running service. startFromPage builds the activity, taps Start, confirms the dialog and waits
 * for two rows. rows lays out the RecyclerView at a fixed size so that its children exist, then
 * orders them by their SIM label. The tests cover start and stop with a SIM removed while running,
 * a stop sent from outside the page, a page destroyed before the service starts, and each row
 * action: forwarding, roaming, QR scan, link retry and QR clear.
 */
package hu.drareto.smsclient.sms

import android.app.Activity
import android.content.Intent
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import hu.drareto.smsclient.MainActivity
import hu.drareto.smsclient.R
import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.service.SmsServerService
import hu.drareto.smsclient.service.config.SmsServiceConfigClient
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The welcome page: Start and Stop, a row per SIM, and the row actions sent to the service.
 */
@RunWith(RobolectricTestRunner::class)
class WelcomePageTest {

    @get:Rule
    val host = SmsServiceRule(2)

    /**
     * Set only by startFromPage, so only tests that call it may use rows.
     */
    private lateinit var activity: MainActivity

    private fun startFromPage() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.service_start).performClick()
        AndroidHost.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertTrue(AndroidHost.waitFor { rows().size == 2 })
    }

    private fun rows(): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.connection_details_item_list)
        // Measuring and laying out at 1080 by 4000 pixels gives the RecyclerView room to bind a
        // child view for each row before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // Sorting by the label text, such as SIM0 before SIM1, makes rows()[0] and rows()[1] match
        // slots 0 and 1.
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { text(it, R.id.sim_slot_index) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Gathers the text of every TextView in the tree, so status lines can be found without knowing
     * their ids.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun startShowsRowsPerSimFollowsSimChangesAndStops() {
        startFromPage()
        val service = host.service!!
        // The running service must have put itself in the foreground with a notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(texts(activity.window.decorView).contains("Status: running"))
        val server = host.config.getOrCreateConfigServer(1)
        // Row 1 shows the SIM label with its name and number, the port and credentials from SIM1's
        // server config, and a link that is not connected.
        assertEquals(listOf("SIM1 - SIM 2 (+36300000001)", "Port: ${server.port}", "User: ${server.username}", "Pass: ${server.password}", "Link: not connected"),
            listOf(R.id.sim_slot_index, R.id.port, R.id.username, R.id.password, R.id.link).map { text(rows()[1], it) })

        // Traffic counts follow (what 22): an incoming SMS on SIM0.
        AndroidHost.receiveSms(0, "+36209876543", "hi")
        // The count is read from row 0 and must reach one received SMS, with none sent or failed.
        assertTrue(AndroidHost.waitFor { text(rows()[0], R.id.sms) == "SMS sent: 0, failed: 0, received: 1" })

        // SIM1 removed: its connection goes, its port is free.
        val subscriptions = shadowOf(AndroidHost.app.getSystemService(SubscriptionManager::class.java))
        // Only the first subscription is left active. The service must drop SIM1's row and close
        // its listener, which binding a new ServerSocket to that port then proves.
        subscriptions.setActiveSubscriptionInfoList(listOf(AndroidHost.app.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList!![0]))
        assertTrue(AndroidHost.waitFor { rows().size == 1 && runCatching { ServerSocket(server.port).close() }.isSuccess })

        activity.findViewById<TextView>(R.id.service_stop).performClick()
        // Stop must end the service, and the page must switch its status text to stopped.
        assertTrue(AndroidHost.waitFor { host.service == null && texts(activity.window.decorView).contains("Status: stopped") })
    }

    @Test
    fun stopFromOutsideClearsTheRunningState() {
        // Started without a bound client. Stopping by intent must still end the service and clear
        // the running flag in the config.
        host.start(bound = false)
        assertTrue(AndroidHost.waitFor { host.config.isServiceRunning() })
        AndroidHost.app.stopService(Intent(AndroidHost.app, SmsServerService::class.java))
        assertTrue(AndroidHost.waitFor { host.service == null })
        assertFalse(host.config.isServiceRunning())
    }

    @Test
    fun closedPageStaysUnboundWhenTheServiceStartsLater() {
        // The page goes through its whole lifecycle and is destroyed before the service starts;
        // peek on the service intent must then find nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        host.start(bound = false)
        assertNull(AndroidHost.peek(Intent(AndroidHost.app, SmsServerService::class.java)))
    }

    @Test
    fun rowActionsReachTheService() {
        startFromPage()
        val slot0 = rows()[0]
        slot0.findViewById<CheckBox>(R.id.incoming_sms_forwarding_enabled).performClick()
        // before() set forwarding to true, so the tap must turn it off.
        assertTrue(AndroidHost.waitFor { !host.config.isIncomingSmsForwardingEnabled(0) })

        // Roaming (90): refused while not allowed, sent once allowed.
        AndroidHost.setRoaming(0, true)
        val server = host.config.getOrCreateConfigServer(0)
        var peer = Peer.connect(server.port)
        peer.send("login", 1, "username" to server.username, "password" to server.password, "system" to "test")
        peer.receive("login_resp")
        peer.send("sms", 3, "messageid" to "r1", "originator" to "", "recipient" to "+36301234567", "payload" to "Hi", "tags" to "")
        assertEquals("Sending SMS while roaming is not allowed.", peer.receive("deliveryreport")("errormessage"))
        rows()[0].findViewById<CheckBox>(R.id.allow_sms_while_roaming).performClick()
        assertTrue(AndroidHost.waitFor { host.config.isSendingSmsWhileRoamingEnabled(0) })
        // Allowing roaming closes the current peer connection, so the test connects and logs in
        // again.
        assertEquals("closed", peer.receive("closed")("action"))
        peer = Peer.connect(server.port)
        peer.send("login", 1, "username" to server.username, "password" to server.password, "system" to "test")
        peer.receive("login_resp")
        peer.send("sms", 3, "messageid" to "r2", "originator" to "", "recipient" to "+36301234567", "payload" to "Hi", "tags" to "")
        // This time the SMS reaches SmsManager, addressed to the requested recipient.
        assertEquals("+36301234567", host.sentSms().to)

        // QR code (70): the scanner's text switches SIM0 to client mode.
        val listener = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        rows()[0].findViewById<TextView>(R.id.clickLabelQR).performClick()
        // The QR tap starts the scanner for a result; the test answers with JSON naming the
        // loopback listener.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.ACTION_SCAN_QR_CODE, scan.intent.action)
        val qr = """{"host":"127.0.0.1","port":${listener.localPort},"username":"u","password":"p"}"""
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(MainActivity.EXTRA_SCAN_RESULT, qr))
        val client = Peer.accept(listener)
        assertEquals("u", client.receive("login")("username"))
        // The scanned values become SIM0's client config, and the phone logs in to the listener.
        assertEquals(SmsServiceConfigClient("127.0.0.1", listener.localPort, "u", "p"), host.config.getConfigClient(0))

        // Link tap (80) while not connected: after three failed tries the phone waits 300 s; the tap reconnects now.
        client.close()
        // With both the connection and the listener closed, reconnects keep failing until the row
        // shows a retry countdown.
        listener.close()
        assertTrue(AndroidHost.waitFor(20000) { text(rows()[0], R.id.link).contains("Retry in") })
        // The same port is reopened before the tap, so the immediate reconnect finds a listener.
        val reopened = ServerSocket(listener.localPort, 5, InetAddress.getLoopbackAddress())
        rows()[0].findViewById<TextView>(R.id.link).performClick()
        assertEquals("u", Peer.accept(reopened).receive("login")("username"))

        // Clear QR code (60): back to server mode on the SIM's port.
        rows()[0].findViewById<TextView>(R.id.clearQRCode).performClick()
        // Clearing drops both client mode and the client config; connecting to the SIM's own port
        // then checks that the server listens again.
        assertTrue(AndroidHost.waitFor { !host.config.isClient(0) && host.config.getConfigClient(0) == null })
        Peer.connect(server.port).close()
    }
}
