/*
 * Tests the rules behind send_sms: argument checks, SIM choice, retries and trial limits. The test
 * runs ConnectionMcpServer directly and calls it through a real MCP client. startServer decodes a
 * config from JSON with a free port spliced in, connects the server, records it for tearDown and
 * returns a connected client. Each test first sets up the host with a SIM count, then calls tools
 * through McpTestSupport.callTool, which answers each expected send attempt with the listed result
 * code. tearDown disconnects and disposes every server that was started.
 */
package hu.drareto.smsclient.mcp

import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.mcp.McpTestSupport.RESULT_ERROR_GENERIC_FAILURE
import hu.drareto.smsclient.mcp.McpTestSupport.RESULT_OK
import hu.drareto.smsclient.mcp.McpTestSupport.callTool
import hu.drareto.smsclient.mcp.McpTestSupport.connectClient
import hu.drareto.smsclient.mcp.McpTestSupport.freePort
import hu.drareto.smsclient.mcp.McpTestSupport.text
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.productactivation.LicenseStateType
import hu.drareto.smsclient.service.mcp.config.McpServerConfig
import hu.drareto.smsclient.service.mcp.connection.ConnectionMcpServer
import io.modelcontextprotocol.kotlin.sdk.client.Client
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules send_sms rests on, through ConnectionMcpServer and a real MCP client. */
@RunWith(RobolectricTestRunner::class)
class McpSendSmsRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<ConnectionMcpServer>()

    @After
    fun tearDown() = runBlocking {
        servers.forEach { it.disconnect("Test finished."); it.dispose() }
    }

    private fun startServer(configJson: String = "{}", licenseInfo: LicenseInfo? = null, remainingSendSmsLimit: Int = -1): Client {
        // The port is put first: "{}" becomes {"port":5000,}, and the ",}" replace gives
        // {"port":5000}; a non-empty object keeps its keys after the port.
        val config = Json { ignoreUnknownKeys = true }.decodeFromString<McpServerConfig>(
            configJson.replaceFirst("{", """{"port":${freePort()},""").replace(",}", "}")
        )
        val server = ConnectionMcpServer(context, config, licenseInfo, remainingSendSmsLimit)
        servers.add(server)
        runBlocking { server.connect() }
        return connectClient(server.getEndpointUrl())
    }

    /**
     * Extra pairs are added after the base arguments, so a pair with the same key overrides it.
     */
    private fun sms(vararg extra: Pair<String, Any?>) = mapOf("to_phone_number" to "+36201234567", "sms_text" to "Hello") + extra

    @Test
    fun argumentErrors() {
        AndroidHost.setUp(simCount = 1)
        // The subscriptions tool is turned off here so that its "Tool is disabled" answer can be
        // checked.
        val client = startServer("""{"get_sms_subscriptions_tool_config":{"tool_enabled":false}}""")

        assertEquals("Missing required parameter: to_phone_number", callTool(context, client, "send_sms", mapOf("sms_text" to "Hello")).text())
        // With one SIM, subscription 9 does not exist, so the call is refused before any send
        // attempt.
        assertEquals("Invalid or disabled subscription_id: 9.", callTool(context, client, "send_sms", sms("subscription_id" to 9)).text())
        assertEquals("Tool is disabled", callTool(context, client, "get_sms_subscriptions", emptyMap()).text())
    }

    @Test
    fun subscriptionChoice() {
        AndroidHost.setUp(simCount = 2)
        val client = startServer()

        // With two SIMs, subscription_id is required; the one-SIM tests omit it and still send.
        assertEquals("Missing required parameter: subscription_id.", callTool(context, client, "send_sms", sms()).text())
        // subscriptionId = 2 makes callTool watch the SmsManager of subscription 2, where this
        // send is expected.
        val result = callTool(context, client, "send_sms", sms("subscription_id" to 2), subscriptionId = 2, sendResults = listOf(RESULT_OK))
        assertTrue(result.text(), result.text().contains("Final status: SUCCESS. Message ID: ") && result.text().contains("Subscription ID: 2."))
    }

    @Test
    fun queueRetriesToFinalStatus() {
        AndroidHost.setUp(simCount = 1)
        // max_retry_count 2 allows 3 attempts in all; retry_delay_seconds 0 keeps the retries from
        // waiting.
        val client = startServer("""{"send_sms_tool_config":{"max_retry_count":2,"retry_delay_seconds":0}}""")

        // The first attempt fails and the second succeeds, so the result reports attempt 2 of 3.
        val retried = callTool(context, client, "send_sms", sms(), sendResults = listOf(RESULT_ERROR_GENERIC_FAILURE, RESULT_OK))
        assertTrue(retried.text(), retried.text().contains("Final status: SUCCESS.") && retried.text().contains("Send attempt: 2 of 3."))
        assertTrue(retried.isError != true)

        // Three failures use up all 1 + 2 attempts; the result then carries the last error and
        // isError set to true.
        val failed = callTool(context, client, "send_sms", sms(), sendResults = List(3) { RESULT_ERROR_GENERIC_FAILURE })
        assertTrue(failed.text(), failed.text().contains("Final status: FAILED.") && failed.text().contains("Send attempt: 3 of 3.") && failed.text().contains("Last error:"))
        assertTrue(failed.isError == true)
    }

    @Test
    fun trialConnectionLimit() {
        AndroidHost.setUp(simCount = 2)
        // With connectionLimit 1 and two SIMs, only subscription 1 can be used; below, the call
        // without subscription_id goes through even though there are two SIMs.
        val client = startServer(licenseInfo = LicenseInfo(LicenseStateType.TRIAL, limitations = LicenseInfo.Limitations(connectionLimit = 1)))

        assertEquals("Invalid or disabled subscription_id: 2.", callTool(context, client, "send_sms", sms("subscription_id" to 2)).text())
        assertTrue(callTool(context, client, "send_sms", sms(), sendResults = listOf(RESULT_OK)).text().contains("Final status: SUCCESS."))
    }

    @Test
    fun trialPerMinuteCap() {
        AndroidHost.setUp(simCount = 1)
        val client = startServer(licenseInfo = LicenseInfo(LicenseStateType.TRIAL, limitations = LicenseInfo.Limitations(capacityPerMinute = 1)))

        assertTrue(callTool(context, client, "send_sms", sms(), sendResults = listOf(RESULT_OK)).text().contains("Final status: SUCCESS."))
        // The second send within the same minute is refused before reaching the radio, so no
        // sendResults are given.
        assertEquals("SMS sending limit exceeded: maximum 1 SMS per minute.", callTool(context, client, "send_sms", sms()).text())
    }

    @Test
    fun trialQuotaReachedThenTextReplaced() {
        AndroidHost.setUp(simCount = 1)
        // remainingSendSmsLimit 1 lets exactly the first message go out with its own text.
        val client = startServer(licenseInfo = LicenseInfo(LicenseStateType.TRIAL), remainingSendSmsLimit = 1)
        val sentTexts = mutableListOf<String>()

        callTool(context, client, "send_sms", sms(), sendResults = listOf(RESULT_OK), sentTexts = sentTexts)
        assertEquals("Hello", sentTexts.single())
        // After the free quota about one message in six carries the trial text; 60 tries miss it
        // with a chance below 1 in 50,000.
        repeat(60) {
            // The loop sends only until a text other than "Hello" shows up; the remaining
            // iterations do nothing.
            if (sentTexts.none { it != "Hello" }) callTool(context, client, "send_sms", sms(), sendResults = listOf(RESULT_OK), sentTexts = sentTexts)
        }
        assertTrue(sentTexts.any { it.contains("Trial version") })
    }
}
