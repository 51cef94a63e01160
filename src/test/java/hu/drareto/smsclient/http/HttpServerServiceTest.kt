/*
 * Exercises the app's HTTP server end to end through HttpTestServer requests: authentication,
 * CORS, service control, per-SIM settings, SMS sending, SIM access, inbox and logs. Each test
 * starts a server with the shared CONFIG, optionally a license and a SIM count, and tearDown stops
 * it. Calls authenticate with BASIC or the API key as a bearer token; the /gui requests here
 * answer 404 without a GUI Origin or Referer header. Changes made through the API take effect
 * later, so tests poll with waitUntil.
 */
package hu.drareto.smsclient.http

import android.app.Activity
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import java.util.concurrent.CompletableFuture
import hu.drareto.smsclient.http.HttpTestServer.Companion.API_KEY
import hu.drareto.smsclient.http.HttpTestServer.Companion.BASIC
import hu.drareto.smsclient.http.HttpTestServer.Companion.CONFIG
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.productactivation.LicenseStateType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.content.ContentValues
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class HttpServerServiceTest {
    private var server: HttpTestServer? = null

    /**
     * Builds the server and records it in server in one step, so tearDown stops whatever a test
     * started.
     */
    private fun start(licenseInfo: LicenseInfo? = null, simCount: Int = 1) = HttpTestServer(CONFIG, licenseInfo, simCount).also { server = it }

    @After
    fun tearDown() {
        server?.stop()
    }

    @Test
    fun authRules() {
        val s = start()
        // auth/info answers without credentials, while /api/info without them gets 401.
        assertEquals("""{"auth_enabled":true}""", s.request("GET", "/api/auth/info").body)
        assertEquals(401, s.request("GET", "/api/info").code)
        // Basic credentials that do not match BASIC get 401 with a JSON error body, as does an
        // unknown bearer token.
        assertEquals("""{"error":"Unauthorized"}""", s.request("GET", "/api/info", auth = "Basic dXNlcjp3cm9uZw==").body)
        assertEquals(401, s.request("GET", "/api/info", auth = "Bearer wrong").code)
        assertTrue(s.request("GET", "/api/info", auth = BASIC).body.contains("\"version_name\""))
        assertEquals(200, s.request("GET", "/api/info", auth = "Bearer $API_KEY").code)
    }

    @Test
    fun corsOnThenOffThroughGuiConfig() {
        val s = start()
        // With CORS on at start, a preflight from a foreign origin is answered with
        // Access-Control-Allow-Origin *.
        val preflight = mapOf("Origin" to "http://other.example", "Access-Control-Request-Method" to "GET")
        assertEquals("*", s.request("OPTIONS", "/api/info", headers = preflight).headers["Access-Control-Allow-Origin"]?.first())

        assertEquals(404, s.request("GET", "/gui/config", auth = BASIC).code)
        val config = s.request("GET", "/gui/config", auth = BASIC, headers = mapOf("Referer" to s.guiOrigin + "/")).body
        // The PUT edits the fetched JSON text directly, turning cors_enabled off, and carries the
        // GUI origin.
        val put = s.request("PUT", "/gui/config", config.replace("\"cors_enabled\":true", "\"cors_enabled\":false"), BASIC, mapOf("Origin" to s.guiOrigin))
        assertEquals("""{"success":true,"message":"Config updated. Restarting HTTP server."}""", put.body)

        // The server restarts after the change, so requests may fail meanwhile; runCatching turns
        // failures into false until preflights lose the CORS header.
        s.waitUntil { runCatching { s.request("OPTIONS", "/api/info", headers = preflight).headers["Access-Control-Allow-Origin"] == null }.getOrDefault(false) }
        assertNull(s.request("OPTIONS", "/api/info", headers = preflight).headers["Access-Control-Allow-Origin"])
    }

    @Test
    fun statusLicenseAndGuiServiceControl() {
        val s = start()
        val gui = mapOf("Origin" to s.guiOrigin)
        assertTrue(s.request("GET", "/api/license", auth = BASIC).body.contains("\"state\":\"TRIAL\""))
        assertTrue(s.request("GET", "/api/status", auth = BASIC).body.startsWith("{\"sms_service_running\":false,\"mcp_service_running\":false"))
        // Without the GUI Origin header the start request gets 404.
        assertEquals(404, s.request("POST", "/gui/sms-service/start", "{}", BASIC).code)

        s.request("POST", "/gui/sms-service/start", "{}", BASIC, gui)
        s.request("POST", "/gui/mcp-service/start", "{}", BASIC, gui)
        // Service start is asynchronous, so the status is polled until both report running.
        s.waitUntil { s.request("GET", "/api/status", auth = BASIC).body.startsWith("{\"sms_service_running\":true,\"mcp_service_running\":true") }
        s.request("POST", "/gui/sms-service/stop", "{}", BASIC, gui)
        s.request("POST", "/gui/mcp-service/stop", "{}", BASIC, gui)
        s.waitUntil { s.request("GET", "/api/status", auth = BASIC).body.startsWith("{\"sms_service_running\":false,\"mcp_service_running\":false") }
    }

    @Test
    fun connectionsAndPerSimControl() {
        val s = start()
        val gui = mapOf("Origin" to s.guiOrigin)
        s.request("POST", "/gui/sms-service/start", "{}", BASIC, gui)
        s.waitUntil { s.request("GET", "/api/connections", auth = BASIC).body.startsWith("{\"count\":1") }

        s.request("POST", "/gui/sms-forwarding", """{"sim_slot_index":0,"enabled":true}""", BASIC, gui)
        s.waitUntil { s.request("GET", "/api/connections", auth = BASIC).body.contains("\"is_incoming_sms_forwarding_enabled\":true") }
        s.request("POST", "/gui/sms-roaming", """{"sim_slot_index":0,"enabled":true}""", BASIC, gui)
        s.waitUntil { s.request("GET", "/api/connections", auth = BASIC).body.contains("\"allow_sms_while_roaming\":true") }
        // reconnect needs a sim_slot_index; an empty body gets 400.
        assertEquals(400, s.request("POST", "/api/reconnect", "{}", BASIC).code)
        assertTrue(s.request("POST", "/api/reconnect", """{"sim_slot_index":0}""", BASIC).body.startsWith("""{"success":true"""))
    }

    @Test
    fun sendSmsThroughQueueAndStatistics() {
        val s = start()
        assertTrue(s.request("GET", "/api/subscriptions", auth = BASIC).body.contains("\"subscription_id\":1"))

        // The request runs on another thread so this one can fire the radio's result while it is
        // pending.
        val pending = CompletableFuture.supplyAsync { s.send("POST", "/api/sms/send", """{"to":"+3620","text":"hello"}""", BASIC) }
        // Subscription 1 belongs to slot 0; even the short text arrives as a multipart send.
        val smsManager = s.app.getSystemService(SmsManager::class.java).createForSubscriptionId(1)
        s.waitUntil { shadowOf(smsManager).lastSentMultipartTextMessageParams != null }
        // Firing every part's sent PendingIntent with RESULT_OK acts as the radio's successful
        // submit.
        shadowOf(smsManager).lastSentMultipartTextMessageParams.sentIntents.forEach { it.send(s.app, Activity.RESULT_OK, null) }
        s.waitUntil { pending.isDone }
        val response = pending.get()
        assertTrue(response.body, response.body.contains("\"success\":true") && response.body.contains("\"status\":\"success\""))
        assertTrue(s.request("GET", "/api/http/sms-stats", auth = BASIC).body.contains("\"sent_successfully_count\":1"))
    }

    @Test
    fun sendSmsErrorPaths() {
        // capacityPerMinute 0 and no SIMs set up the error paths: no subscriptions first, then,
        // once a SIM is added, the rate limit.
        val s = start(LicenseInfo(LicenseStateType.TRIAL, limitations = LicenseInfo.Limitations(capacityPerMinute = 0)), simCount = 0)
        assertEquals(400, s.request("POST", "/api/sms/send", "not json", BASIC).code)
        assertEquals("""{"error":"Missing required parameter: to"}""", s.request("POST", "/api/sms/send", """{"to":" ","text":"x"}""", BASIC).body)
        assertEquals("""{"error":"No active subscriptions available for sending SMS"}""",
            s.request("POST", "/api/sms/send", """{"to":"1","text":"x"}""", BASIC).body)
        shadowOf(s.app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()
        )
        // An unknown subscription_id gets 400 rather than 429, so it is checked before the rate
        // limit.
        assertEquals(400, s.request("POST", "/api/sms/send", """{"to":"1","text":"x","subscription_id":7}""", BASIC).code)
        assertEquals(429, s.request("POST", "/api/sms/send", """{"to":"1","text":"x"}""", BASIC).code)
    }

    @Test
    fun simAccessAndInbox() {
        val s = start()
        assertEquals(400, s.request("PUT", "/api/sim-access", "null", BASIC).code)
        s.request("PUT", "/api/sim-access", """{"disabled_subscription_ids":[2]}""", BASIC)
        assertEquals("""{"disabled_subscription_ids":[2]}""", s.request("GET", "/api/sim-access", auth = BASIC).body)
        // Inbox reads for a disabled subscription are refused with 403.
        assertEquals(403, s.request("GET", "/api/inbox?subscription_id=2", auth = BASIC).code)

        listOf("+3631" to 1L, "+3630" to 2L).forEach { (address, date) ->
            s.app.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
                put("address", address); put("body", "hi"); put("date", date); put("read", 0); put("sub_id", 1)
            })
        }
        val inbox = s.request("GET", "/api/inbox?limit=1", auth = BASIC).body
        // limit=1 returns only the +3630 row, the one inserted last with the later date.
        assertTrue(inbox, inbox.startsWith("{\"count\":1") && inbox.contains("\"address\":\"+3630\""))
        assertEquals(400, s.request("GET", "/api/inbox?limit=0", auth = BASIC).code)
    }

    @Test
    fun logsAndWebGui() {
        val s = start()
        // Log sources include the HTTP server's own; /api/logs needs a source parameter, given
        // URL-encoded.
        assertTrue(s.request("GET", "/api/logs/sources", auth = BASIC).body.contains("\"C[HTTP-server]\""))
        assertEquals(400, s.request("GET", "/api/logs", auth = BASIC).code)
        assertTrue(s.request("GET", "/api/logs?source=C%5BHTTP-server%5D", auth = BASIC).body.startsWith("{\"count\":"))
        assertTrue(s.request("GET", "/").body.contains("<title>SMS Client</title>"))
        // Generating an API key is a GUI route, so it carries the GUI Origin.
        assertTrue(s.request("POST", "/gui/auth/generate-api-key", "{}", BASIC, mapOf("Origin" to s.guiOrigin)).body.contains("\"api_key\""))
    }
}
