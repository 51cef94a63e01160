/*
 * Shared helpers for the MCP tests: a free loopback port, an MCP client connected over streamable
 * HTTP, a polling wait that idles the main looper, and callTool, which plays the radio's part for
 * each send attempt. callTool starts the tool call on an IO coroutine. The test thread then waits
 * for each outgoing multipart message on the Robolectric SmsManager shadow and fires its sent
 * intents with the chosen result code. Only after that does it wait for the tool result.
 */
package hu.drareto.smsclient.mcp

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.sse.SSE
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpClientTransport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import org.robolectric.Shadows.shadowOf

/** Test helpers: a real MCP client over loopback, and the radio's answers to sent SMS parts. */
object McpTestSupport {
    /**
     * The socket is closed before the number is returned, so the caller's server can bind that
     * port.
     */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    fun connectClient(url: String): Client = runBlocking {
        val client = Client(Implementation(name = "test-client", version = "1"))
        client.connect(StreamableHttpClientTransport(HttpClient(CIO) { install(SSE) }, url))
        client
    }

    /**
     * Each round idles the main looper, then calls block; the first non-null value is returned.
     * Rounds repeat every 20 ms, with an AssertionError after 15 s.
     */
    fun <T> waitFor(what: String, block: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            block()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /**
     * Calls a tool; for each entry of sendResults one send attempt is expected on the subscription's
     * SmsManager, and all its parts get that result code.
     */
    fun callTool(context: Context, client: Client, name: String, arguments: Map<String, Any?>, subscriptionId: Int = 1, sendResults: List<Int> = emptyList(), sentTexts: MutableList<String>? = null): CallToolResult {
        // The call runs off the test thread so that this thread stays free to answer the send
        // attempts.
        val call = CoroutineScope(Dispatchers.IO).async { client.callTool(name, arguments) }
        val smsManager = context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
        sendResults.forEachIndexed { index, resultCode ->
            val params = waitFor("send attempt ${index + 1}") { shadowOf(smsManager).lastSentMultipartTextMessageParams }
            // Clearing the last params makes the next iteration wait for a new send instead of
            // seeing this one again.
            shadowOf(smsManager).clearLastSentMultipartTextMessageParams()
            sentTexts?.add(params.parts.joinToString(""))
            // Every part's sent intent gets the same result code, so a message either succeeds or
            // fails as a whole.
            params.sentIntents.forEach { it.send(context, resultCode, null) }
        }
        // Completion is polled through waitFor so the looper keeps running; the await after it
        // then returns at once.
        waitFor("tool result") { if (call.isCompleted) true else null }
        return runBlocking { call.await() }
    }

    /**
     * Expects the first content item to be TextContent; empty content throws
     * NoSuchElementException, and any other type throws ClassCastException.
     */
    fun CallToolResult.text(): String = (content.first() as TextContent).text

    const val RESULT_OK = Activity.RESULT_OK
    const val RESULT_ERROR_GENERIC_FAILURE = SmsManager.RESULT_ERROR_GENERIC_FAILURE
}
