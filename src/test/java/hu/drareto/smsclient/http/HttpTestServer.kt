/*
 * Starts the HTTP server service inside the Robolectric host on a loopback port chosen at
 * construction, then sends it real java.net.http requests. The constructor's steps run in a fixed
 * order: set up the host, save the config with the chosen port, put the optional licence info on
 * the intent, start the service, and poll until /api/auth/info answers 200. request runs each call
 * on another thread through whileIdling, so the main looper keeps running while the caller waits;
 * send runs on the calling thread and blocks it. stop stops this service and two others, then
 * idles the host.
 */
package hu.drareto.smsclient.http

import android.content.Intent
import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.service.SmsServerService
import hu.drareto.smsclient.service.http.HttpServerService
import hu.drareto.smsclient.service.http.config.HttpServerConfig
import hu.drareto.smsclient.service.http.config.HttpServerConfigRepository
import hu.drareto.smsclient.service.mcp.McpServerService
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.concurrent.CompletableFuture

/**
 * Starts HttpServerService by intent, as the host does, on a free loopback port, and sends real
 * HTTP requests to it while the main looper keeps running.
 */
class HttpTestServer(config: HttpServerConfig = CONFIG, licenseInfo: LicenseInfo? = null, simCount: Int = 1) {
    data class Response(val code: Int, val body: String, val headers: Map<String?, List<String>>)

    val app = AndroidHost.app
    /**
     * Binding port 0 lets the OS pick a free port; use closes the socket so that the service can
     * bind the same number.
     */
    val port = ServerSocket(0).use { it.localPort }
    val guiOrigin = "http://127.0.0.1:$port"
    private val intent = Intent(app, HttpServerService::class.java)
    private val client = HttpClient.newHttpClient()

    init {
        AndroidHost.setUp(simCount)
        // Whatever port the caller's config holds is replaced by the chosen one, and it is saved
        // before startService below.
        HttpServerConfigRepository(app).save(config.copy(port = port))
        // With null licence info no extra is put on the intent at all.
        licenseInfo?.let { intent.putExtra(McpServerService.EXTRA_LICENSE_INFO, it) }
        app.startService(intent)
        awaitUp()
    }

    /**
     * runCatching turns connection errors during start-up into false, so polling goes on until a
     * 200 arrives or waitUntil times out.
     */
    fun awaitUp() = waitUntil { runCatching { request("GET", "/api/auth/info").code == 200 }.getOrDefault(false) }

    fun stop() {
        app.stopService(intent)
        app.stopService(Intent(app, SmsServerService::class.java))
        app.stopService(Intent(app, McpServerService::class.java))
        AndroidHost.idle()
    }

    fun request(method: String, path: String, body: String? = null, auth: String? = null, headers: Map<String, String> = emptyMap()): Response =
        whileIdling { send(method, path, body, auth, headers) }

    /** Sends one request and waits for the answer; the main looper does not run meanwhile. */
    fun send(method: String, path: String, body: String? = null, auth: String? = null, headers: Map<String, String> = emptyMap()): Response {
        val builder = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
        // Content-Type is added only when there is a body, so GET and DELETE calls without a body
        // send none.
        if (body != null) builder.header("Content-Type", "application/json")
        auth?.let { builder.header("Authorization", it) }
        // builder.header adds a value rather than replacing one, so a name already set above would
        // be sent twice.
        headers.forEach { (key, value) -> builder.header(key, value) }
        val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        return Response(response.statusCode(), response.body(), response.headers().map())
    }

    /** Runs [block] on another thread while the main looper keeps running, as on a device. */
    fun <T> whileIdling(block: () -> T): T {
        // supplyAsync runs the block on the common ForkJoin pool, not on the calling thread.
        val result = CompletableFuture.supplyAsync(block)
        waitUntil { result.isDone }
        // get is reached only once the future is done, so it returns at once; an exception thrown
        // in block comes back wrapped in an ExecutionException.
        return result.get()
    }

    /**
     * If the condition is not true within 15,000 ms, check throws IllegalStateException("Timed
     * out").
     */
    fun waitUntil(condition: () -> Boolean) = check(AndroidHost.waitFor(15_000, condition)) { "Timed out" }

    companion object {
        const val USER = "user"
        const val PASSWORD = "pass"
        const val API_KEY = "key123"
        /**
         * The header is the HTTP Basic scheme: "Basic " plus Base64 of "user:pass", which matches
         * the username and password in CONFIG.
         */
        val BASIC = "Basic " + Base64.getEncoder().encodeToString("$USER:$PASSWORD".toByteArray())
        val CONFIG = HttpServerConfig(basicAuthUsername = USER, basicAuthPassword = PASSWORD, apiKey = API_KEY)
    }
}
