/*
 * Runs McpServerService the way the host does: it is started by intent with config JSON and
 * licence extras, then bound. A Messenger on the main looper registers with it and collects every
 * reply message. The tests wait on those replies for endpoint and statistics updates and call
 * tools over HTTP through McpTestSupport. The cases covered are sending with stored statistics,
 * subscription filtering and inbox queries, and a restart after a licence-change broadcast.
 * tearDown stops the service and idles the host.
 */
package hu.drareto.smsclient.mcp

import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.Telephony
import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.mcp.McpTestSupport.RESULT_OK
import hu.drareto.smsclient.mcp.McpTestSupport.callTool
import hu.drareto.smsclient.mcp.McpTestSupport.connectClient
import hu.drareto.smsclient.mcp.McpTestSupport.freePort
import hu.drareto.smsclient.mcp.McpTestSupport.text
import hu.drareto.smsclient.mcp.McpTestSupport.waitFor
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.productactivation.LicenseManager
import hu.drareto.smsclient.productactivation.LicenseStateType
import hu.drareto.smsclient.service.mcp.McpServerService
import hu.drareto.smsclient.service.mcp.pojo.McpApiEndpointInfo
import hu.drareto.smsclient.service.mcp.pojo.McpApiEndpointSimStatsUpdate
import hu.drareto.smsclient.service.mcp.pojo.SendSmsStatistics
import java.net.Socket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** McpServerService as the host starts it, with a real MCP client over loopback HTTP. */
@RunWith(RobolectricTestRunner::class)
class McpServerServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val replies = mutableListOf<Message>()
    /**
     * Replies are handled on the main looper, so they arrive only while it is idled, as waitFor
     * does. Each reply is copied with Message.obtain because the looper recycles the original
     * after handling.
     */
    private val clientMessenger = Messenger(Handler(Looper.getMainLooper()) { msg -> replies.add(Message.obtain(msg)); true })
    private var serviceMessenger: Messenger? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            serviceMessenger = Messenger(binder)
            // Registration carries clientMessenger as replyTo, and the endpoint and statistics
            // replies awaited below come back through it.
            serviceMessenger!!.send(Message.obtain(null, McpServerService.MSG_CLIENT_REGISTER).apply { replyTo = clientMessenger })
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    @After
    fun tearDown() {
        context.stopService(Intent(context, McpServerService::class.java))
        AndroidHost.idle()
    }

    /**
     * Starts the service by intent, as the host does, and binds to it as a client.
     */
    private fun startService(configJson: String, licenseInfo: LicenseInfo?) {
        context.startService(
            Intent(context, McpServerService::class.java)
                .putExtra(McpServerService.EXTRA_MCP_SERVER_CONFIG_JSON, configJson)
                .putExtra(McpServerService.EXTRA_LICENSE_INFO, licenseInfo)
        )
        // With flags 0 (no BIND_AUTO_CREATE), binding never creates the service; it only connects
        // to the one started just above.
        context.bindService(Intent(context, McpServerService::class.java), connection, 0)
    }

    /**
     * Replies pile up, so this returns the first endpoint update ever received until replies is
     * cleared, which is why the tests clear it before a restart.
     */
    private fun awaitEndpoint(): McpApiEndpointInfo = waitFor("endpoint update") {
        replies.firstOrNull { it.what == McpServerService.MSG_ENDPOINT_UPDATE }?.let { McpApiEndpointInfo.fromBundle(it.data) }
    }

    @Test
    fun startedByIntent_sendsSms_reportsAndStoresStatistics_stopsOnMessage() {
        AndroidHost.setUp(simCount = 1)
        val port = freePort()
        // retry_delay_seconds 0 so that a retry, if one happened, would not wait.
        val config = """{"port":$port,"send_sms_tool_config":{"retry_delay_seconds":0}}"""
        startService(config, LicenseManager.getLicenseInfo(context))

        val endpoint = awaitEndpoint()
        assertEquals("http://localhost:$port/mcp", endpoint.endpointUrl)
        val client = connectClient(endpoint.endpointUrl)
        // Exactly these three tools must be listed, no more and no fewer.
        assertEquals(setOf("send_sms", "get_sms_subscriptions", "list_inbox"), runBlocking { client.listTools() }.tools.map { it.name }.toSet())

        val result = callTool(context, client, "send_sms", mapOf("to_phone_number" to "+36201234567", "sms_text" to "Hello"), sendResults = listOf(RESULT_OK))
        assertTrue(result.text(), result.text().startsWith("SMS processing finished. Final status: SUCCESS."))

        val update = waitFor("statistics update") {
            replies.firstOrNull { it.what == McpServerService.MSG_SIM_STATS_UPDATE }?.let { McpApiEndpointSimStatsUpdate.fromBundle(it.data) }
        }
        // The statistics for subscription 1 must equal SendSmsStatistics(1, 0) after the one
        // successful send.
        assertEquals(SendSmsStatistics(1, 0), update.globalSendSmsStatsBySubId[1])

        serviceMessenger!!.send(Message.obtain(null, McpServerService.MSG_SERVICE_STOP))
        // The wait returns null, and so keeps polling, while the host still reports the service; a
        // refused socket afterwards shows the port was closed.
        waitFor("stop") { if (AndroidHost.service(McpServerService::class.java) == null) true else null }
        assertTrue(runCatching { Socket("127.0.0.1", port).close() }.isFailure)

        // A new start loads the stored totals again.
        replies.clear()
        startService(config, LicenseManager.getLicenseInfo(context))
        assertEquals(SendSmsStatistics(1, 0), awaitEndpoint().globalSendSmsStatsBySubId[1])
    }

    @Test
    fun subscriptionsAndInbox_answeredOverMcp() {
        AndroidHost.setUp(simCount = 2)
        listOf(Triple("read one", 1, 1), Triple("unread one", 0, 1), Triple("other SIM", 0, 2)).forEachIndexed { i, (body, read, subId) ->
            context.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
                // The index i sets the address suffix and the date, giving 0, 1000 and 2000 for
                // the three rows; read and sub_id differ per row.
                put("address", "+3630000000$i"); put("body", body); put("date", 1_000L * i); put("read", read); put("sub_id", subId)
            })
        }
        // Subscription 2 is disabled, so the subscriptions list holds only 1, and the inbox row on
        // SIM 2 is not listed.
        startService("""{"port":${freePort()},"disabled_subscription_ids":[2]}""", LicenseManager.getLicenseInfo(context))
        val client = connectClient(awaitEndpoint().endpointUrl)

        val subscriptions = Json.parseToJsonElement(callTool(context, client, "get_sms_subscriptions", emptyMap()).text()).jsonObject
        assertEquals(listOf(1), subscriptions["subscriptions"]!!.jsonArray.map { it.jsonObject["subscription_id"]!!.jsonPrimitive.int })

        // Only "unread one" matches: "other SIM" is unread but on the disabled subscription.
        // Marking it read gives a count of 1.
        val unread = Json.parseToJsonElement(callTool(context, client, "list_inbox", mapOf("filter_unread" to true, "mark_as_read" to true)).text()).jsonObject
        assertEquals(listOf("unread one"), unread["messages"]!!.jsonArray.map { it.jsonObject["body"]!!.jsonPrimitive.content })
        assertEquals(1, unread["marked_as_read_count"]!!.jsonPrimitive.int)

        val all = Json.parseToJsonElement(callTool(context, client, "list_inbox", mapOf("limit" to 5)).text()).jsonObject
        // Both subscription-1 rows come back, "unread one" (date 1000) before "read one" (date 0).
        assertEquals(listOf("unread one", "read one"), all["messages"]!!.jsonArray.map { it.jsonObject["body"]!!.jsonPrimitive.content })
        // The count is 0 because the earlier call marked the only unread subscription-1 message as
        // read.
        assertEquals(0, Json.parseToJsonElement(callTool(context, client, "list_inbox", mapOf("filter_unread" to true)).text()).jsonObject["count"]!!.jsonPrimitive.int)
        // Asking for the disabled subscription directly is refused with "Access denied".
        assertEquals("Access denied", callTool(context, client, "list_inbox", mapOf("subscription_id" to 2)).text())
    }

    @Test
    fun licenseChangedBroadcast_restartsServerWithNewLicense() {
        AndroidHost.setUp(simCount = 2)
        val port = freePort()
        startService("""{"port":$port}""", LicenseManager.getLicenseInfo(context))
        awaitEndpoint()

        replies.clear()
        // The broadcast carries a trial licence with connectionLimit 1; the service must send a
        // new endpoint update, and the client connects to it.
        McpServerService.sendLicenseInfoChangedBroadcast(context, LicenseInfo(LicenseStateType.TRIAL, limitations = LicenseInfo.Limitations(connectionLimit = 1)))
        val client = connectClient(awaitEndpoint().endpointUrl)

        val subscriptions = Json.parseToJsonElement(callTool(context, client, "get_sms_subscriptions", emptyMap()).text()).jsonObject
        // With two SIMs but a connection limit of 1, only one subscription is listed.
        assertEquals(1, subscriptions["count"]!!.jsonPrimitive.int)
    }
}
