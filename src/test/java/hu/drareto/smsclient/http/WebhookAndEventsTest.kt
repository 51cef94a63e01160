/*
 * Tests webhook management, webhook delivery and the server-sent event stream. The webhook target
 * is a small com.sun HttpServer on loopback. Every body posted to /hook goes into a blocking
 * queue, and tests poll that queue with a timeout to see what was delivered. Four of the five
 * tests build an HttpTestServer and store it in server so that tearDown stops it.
 * dispatcherFiltersAndLogsFailures instead calls WebhookDispatcher directly with its own
 * repositories. JUnit makes a new instance for each test, so each test gets its own receiver,
 * which tearDown also stops.
 */
package hu.drareto.smsclient.http

import com.sun.net.httpserver.HttpServer
import hu.drareto.smsclient.http.HttpTestServer.Companion.BASIC
import hu.drareto.smsclient.http.HttpTestServer.Companion.CONFIG
import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.service.http.connection.HttpEventBus
import hu.drareto.smsclient.service.http.webhook.Webhook
import hu.drareto.smsclient.service.http.webhook.WebhookDispatcher
import hu.drareto.smsclient.service.http.webhook.WebhookEventLogRepository
import hu.drareto.smsclient.service.http.webhook.WebhookEventType
import hu.drareto.smsclient.service.http.webhook.WebhookRepository
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebhookAndEventsTest {
    // A loopback receiver of the test's own: it answers 200 and keeps every body it gets.
    private val received = LinkedBlockingQueue<String>()
    /**
     * Port 0 picks a free loopback port; a backlog of 0 leaves the queue length to the system
     * default.
     */
    private val receiver = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/hook") { exchange ->
            received += exchange.requestBody.readBytes().decodeToString()
            // A response length of -1 means the 200 is sent with no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    private val hookUrl = "http://127.0.0.1:${receiver.address.port}/hook"
    private var server: HttpTestServer? = null

    @After
    fun tearDown() {
        server?.stop()
        receiver.stop(0)
    }

    @Test
    fun webhookCrudTestAndEventLog() {
        val s = HttpTestServer(CONFIG).also { server = it }
        // Event names are accepted only in lower case: "OUTGOING_STATUS" is refused with 400,
        // while "outgoing_status" on the next call gets 201.
        assertEquals(400, s.request("POST", "/api/webhooks", """{"url":"$hookUrl","events":["OUTGOING_STATUS"]}""", BASIC).code)
        val created = s.request("POST", "/api/webhooks", """{"url":"$hookUrl","events":["outgoing_status"]}""", BASIC)
        assertEquals(201, created.code)
        // The id is cut from the response with a regex matching the first "id" string field, not
        // with a JSON parser.
        val id = Regex("\"id\":\"([^\"]+)\"").find(created.body)!!.groupValues[1]

        assertEquals(200, s.request("POST", "/api/webhooks/$id/test", "{}", BASIC).code)
        // poll returns null after 10 seconds with nothing received, and the !! then fails the
        // test.
        val payload = received.poll(10, TimeUnit.SECONDS)!!
        assertTrue(payload, payload.contains("\"event\":\"outgoing_status\"") && payload.contains("\"webhook_id\":\"$id\""))

        // Polled until a successful log entry appears, since the entry need not exist yet when the
        // test call returns.
        s.waitUntil { s.request("GET", "/api/webhooks/$id/logs", auth = BASIC).body.contains("\"success\":true") }
        // A success_count of 1 shows that the single test delivery was counted for this webhook.
        assertTrue(s.request("GET", "/api/webhooks/$id", auth = BASIC).body.contains("\"success_count\":1"))
        assertEquals(200, s.request("PUT", "/api/webhooks/$id", """{"enabled":false}""", BASIC).code)
        assertEquals(200, s.request("DELETE", "/api/webhooks/$id", auth = BASIC).code)
        assertEquals(404, s.request("GET", "/api/webhooks/$id", auth = BASIC).code)
    }

    @Test
    fun testEventGoesToTheTestedWebhookOnly() {
        val s = HttpTestServer(CONFIG).also { server = it }
        // Two webhooks share the receiver URL; only the second is tested, so the one payload
        // polled must carry its id.
        s.request("POST", "/api/webhooks", """{"url":"$hookUrl","events":["outgoing_status"]}""", BASIC)
        val created = s.request("POST", "/api/webhooks", """{"url":"$hookUrl","events":["incoming_message"]}""", BASIC)
        val id = Regex("\"id\":\"([^\"]+)\"").find(created.body)!!.groupValues[1]

        assertEquals(200, s.request("POST", "/api/webhooks/$id/test", "{}", BASIC).code)
        val payload = received.poll(10, TimeUnit.SECONDS)!!
        assertTrue(payload, payload.contains("\"webhook_id\":\"$id\""))
    }

    @Test
    fun incomingSmsReachesItsWebhook() {
        val s = HttpTestServer(CONFIG).also { server = it }
        s.request("POST", "/api/webhooks", """{"url":"$hookUrl","events":["incoming_message"]}""", BASIC)
        // A simulated incoming SMS through the host; its text has to reach the incoming_message
        // webhook's payload.
        AndroidHost.receiveSms(0, "+36201112222", "Hello webhook")
        var payload = ""
        // The payload is captured inside the condition, because poll removes the item it returns.
        s.waitUntil { received.poll()?.also { payload = it } != null }
        assertTrue(payload, payload.contains("\"event\":\"incoming_message\"") && payload.contains("Hello webhook"))
    }

    @Test
    fun dispatcherFiltersAndLogsFailures() {
        val app = RuntimeEnvironment.getApplication()
        val repository = WebhookRepository(app)
        val eventLog = WebhookEventLogRepository()
        // Each webhook listens only to INCOMING_MESSAGE; they differ only in id, URL and sender
        // set.
        fun webhook(id: String, url: String, senders: Set<String>) =
            Webhook(id, url, setOf(WebhookEventType.INCOMING_MESSAGE), true, "", senders, emptySet(), "t", "t")
        repository.add(webhook("match", hookUrl, setOf("+3611")))
        repository.add(webhook("other-sender", hookUrl, setOf("+3699")))
        // "dead" has an empty sender set and a URL on port 1, where nothing answers; the event log
        // below shows it is still called and fails.
        repository.add(webhook("dead", "http://127.0.0.1:1/hook", emptySet()))

        WebhookDispatcher(repository, eventLog, HttpEventBus(), CoroutineScope(Dispatchers.IO))
            .dispatchIncomingMessage("m1", "+3611", "hello", 1, 0)

        assertTrue(received.poll(10, TimeUnit.SECONDS)!!.contains("\"webhook_id\":\"match\""))
        // Because of that order, a total of 2 calls (match plus dead) means both log entries
        // checked below already exist; the loop gives up after 10 s.
        val deadline = System.currentTimeMillis() + 10_000
        // The counters are updated after the event log entry is added.
        while (repository.getAll().sumOf { it.totalCalls } < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Sorting by id makes the check independent of which delivery finishes first;
        // "other-sender" has no entry, because its sender set excludes +3611.
        assertEquals(listOf("dead" to false, "match" to true), eventLog.getAll().map { it.webhookId to it.success }.sortedBy { it.first })
        assertEquals(1, repository.getById("dead")!!.failureCount)
        // The one poll above emptied the queue, so nothing else, including "other-sender", reached
        // the receiver.
        assertTrue(received.isEmpty())
    }

    @Test
    fun eventStreamSendsSnapshotThenLiveEvents() {
        val s = HttpTestServer(CONFIG).also { server = it }
        val lines = LinkedBlockingQueue<String>()
        // The stream is read on a daemon thread so that the JVM is not held open; runCatching
        // swallows the read error when the server closes the connection.
        Thread {
            val connection = URL("http://127.0.0.1:${s.port}/api/events").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", BASIC)
            runCatching { connection.inputStream.bufferedReader().forEachLine { lines += it } }
        }.apply { isDaemon = true }.start()

        // Each poll drains lines up to the first match, so lines before it are dropped and each
        // later awaitLine needs a newer line.
        fun awaitLine(text: String) = s.waitUntil { generateSequence { lines.poll() }.any { it == text } }
        awaitLine("event: status")
        awaitLine("event: webhook_list")
        // Creating a webhook must push another webhook_list after the snapshot, which shows that
        // live events follow the initial ones.
        s.request("POST", "/api/webhooks", """{"url":"$hookUrl","events":["incoming_message"]}""", BASIC)
        awaitLine("event: webhook_list")
    }
}
