/*
 * Runs an MCP server as a Connection. performConnect builds an SDK Server, registers every
 * McpTool's handler on it, and starts an embedded Ktor engine that serves it over Streamable HTTP,
 * optionally behind CORS and Basic auth. performDisconnect closes both and clears them, so they
 * can be built again. The send_sms tool owns the queue whose per-subscription counts are exposed
 * as sendSmsStatisticsBySubscriptionId and pushed to sendSmsStatisticsChanged after each send_sms
 * call. Log consumers are registered at construction and the tool's log link is removed in
 * dispose.
 */
package hu.drareto.smsclient.service.mcp.connection

import android.content.Context
import hu.drareto.smsclient.BuildConfig
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.service.connection.Connection
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.log.OzSystemLogger
import hu.drareto.smsclient.service.log.consumers.OzLogConsumerFile
import hu.drareto.smsclient.service.log.consumers.OzLogConsumerLogcat
import hu.drareto.smsclient.service.mcp.config.McpServerConfig
import hu.drareto.smsclient.service.mcp.connection.tools.McpTool
import hu.drareto.smsclient.service.mcp.connection.tools.getsmssubscriptions.GetSmsSubscriptionsMcpTool
import hu.drareto.smsclient.service.mcp.connection.tools.listinbox.ListInboxMcpTool
import hu.drareto.smsclient.service.mcp.connection.tools.sendsms.SendSmsMcpTool
import hu.drareto.smsclient.service.mcp.pojo.SendSmsStatistics
import hu.drareto.smsclient.service.protocol.ConnectionState
import hu.drareto.smsclient.utils.FileManager
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.auth.basicAuthenticationCredentials
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.mcpStreamableHttp
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import java.nio.file.Paths
import kotlin.io.path.absolutePathString

/**
 * The MCP server: Streamable HTTP at MCP_PATH on all interfaces of config.port, served by Ktor
 * (CIO), with the send_sms, get_sms_subscriptions and list_inbox tools.
 */
class ConnectionMcpServer(
    context: Context,
    val config: McpServerConfig,
    licenseInfo: LicenseInfo?,
    remainingSendSmsLimit: Int
) : Connection("MCP-server") {

    /**
     * getOrCreate returns the cached source for this name, so every instance logs under the same
     * key that init registers consumers on.
     */
    override val logSource: OzLogSource = OzLogSource.getOrCreate("C[MCP-server]")

    /**
     * Called with sendSmsStatisticsBySubscriptionId after every send_sms call.
     */
    var sendSmsStatisticsChanged: ((Map<Int, SendSmsStatistics>) -> Unit)? = null

    /**
     * Kept in its own field as well as in tools, so the handler can recognise send_sms calls by
     * identity and read the queue statistics; remainingSendSmsLimit is handed over as
     * unrestrictedSmsLimit.
     */
    private val sendSmsMcpTool = SendSmsMcpTool(
        context = context,
        config = config.sendSmsToolConfig,
        disabledSubscriptionIds = config.disabledSubscriptionIds,
        licenseInfo = licenseInfo,
        unrestrictedSmsLimit = remainingSendSmsLimit
    )

    /**
     * Fixed at construction and registered in this order on each connect; all three tools get the
     * same disabledSubscriptionIds from config.
     */
    private val tools: List<McpTool> = listOf(
        sendSmsMcpTool,
        GetSmsSubscriptionsMcpTool(context, config.getSmsSubscriptionsToolConfig, config.disabledSubscriptionIds, licenseInfo),
        ListInboxMcpTool(context, config.listInboxToolConfig, config.disabledSubscriptionIds)
    )

    /**
     * Counts since this server was created.
     */
    val sendSmsStatisticsBySubscriptionId: Map<Int, SendSmsStatistics>
        get() = sendSmsMcpTool.outgoingSmsQueue.statistics

    private var mcpServer: Server? = null
    private var httpServer: EmbeddedServer<*, *>? = null

    init {
        // Done at construction rather than on connect, so messages logged before the first
        // performConnect also reach the MCPServer folder under the log directory and logcat.
        val pathRoot = Paths.get(FileManager.getInstance(context).getLogDir(), "MCPServer")
        OzSystemLogger.registerConsumer(logSource, OzLogConsumerFile(pathRoot.absolutePathString(), "MCP", 200))
        OzSystemLogger.registerConsumer(logSource, OzLogConsumerLogcat(""))

        // Ties sendSmsMcpTool's log source to this server's source; dispose undoes it with
        // removeReference before disposing the tool.
        OzSystemLogger.setReference(sendSmsMcpTool.logSource, logSource)
    }

    /**
     * The host is the one shown to clients, for example the device's Wi-Fi address; without one,
     * localhost.
     */
    fun getEndpointUrl(hostName: String? = null): String {
        return "http://${hostName ?: "localhost"}:${config.port}$MCP_PATH"
    }

    override suspend fun performConnect(): ConnectionState {
        // A fresh SDK Server is built on each connect. A blank instructions string gives no
        // instructionsProvider, so clients receive no instructions. listChanged is false, which
        // matches a tool list that never changes after construction.
        val server = Server(
            serverInfo = Implementation(name = "drareto-sms-client", version = BuildConfig.VERSION_NAME),
            options = ServerOptions(capabilities = ServerCapabilities(tools = ServerCapabilities.Tools(listChanged = false))),
            instructionsProvider = if (config.instructions.isBlank()) null else { -> config.instructions }
        )
        // After handleToolCall returns, error results included, only the send_sms tool (matched by
        // identity) triggers the statistics callback with a fresh snapshot.
        tools.forEach { mcpTool ->
            server.addTool(mcpTool.tool) { request ->
                mcpTool.handleToolCall(this, request).also {
                    if (mcpTool === sendSmsMcpTool) sendSmsStatisticsChanged?.invoke(sendSmsStatisticsBySubscriptionId)
                }
            }
        }

        val httpServer = embeddedServer(CIO, port = config.port, host = "0.0.0.0") {
            // CORS is installed only when it is enabled and at least one origin is listed; if it
            // is enabled with an empty list, no CORS plugin is installed.
            if (config.corsEnabled && config.corsAllowedOrigins.isNotEmpty()) {
                install(CORS) {
                    config.corsAllowedOrigins.forEach { origin ->
                        if (origin == "*") {
                            anyHost()
                        } else {
                            allowHost(origin.substringAfter("://").substringBefore("/"), listOf(origin.substringBefore("://", "http")))
                        }
                    }
                    allowMethod(HttpMethod.Get)
                    allowMethod(HttpMethod.Post)
                    allowMethod(HttpMethod.Delete)
                    allowNonSimpleContentTypes = true
                    // Any request header is accepted. Mcp-Session-Id is exposed so browser clients
                    // can read the session id that the Streamable HTTP transport returns.
                    allowHeaders { true }
                    exposeHeader("Mcp-Session-Id")
                }
            }

            // The SDK's Streamable HTTP helper installs its own routing, so Basic auth guards the
            // whole application instead of a route. CORS preflights are answered before this.
            if (config.basicAuthEnabled) {
                intercept(ApplicationCallPipeline.Plugins) {
                    val credential = call.request.basicAuthenticationCredentials()
                    // Username and password must both match exactly. A request without Basic
                    // credentials yields null, so the name check already fails and the request is
                    // rejected.
                    if (credential?.name != config.basicAuthUsername || credential.password != config.basicAuthPassword) {
                        call.response.header(HttpHeaders.WWWAuthenticate, "Basic realm=\"MCP\"")
                        call.respond(HttpStatusCode.Unauthorized)
                        // finish() ends the pipeline, so after the 401 the request never reaches
                        // the MCP routes.
                        finish()
                    }
                }
            }

            // Clients reach the server through the device's network address (getEndpointUrl), so
            // the SDK's localhost-only Host check is turned off.
            mcpStreamableHttp(path = MCP_PATH, enableDnsRebindingProtection = false) { server }
        }
        // With wait = false this returns once the engine has started, instead of blocking until it
        // stops, so performConnect can go on and report Connected.
        httpServer.startSuspend(wait = false)

        // The fields are set only after a successful start; if startSuspend throws, they keep
        // their old values and the exception leaves performConnect.
        this.mcpServer = server
        this.httpServer = httpServer
        OzLog.i(logSource, "MCP server started on port ${config.port}.")

        return ConnectionState.Connected
    }

    override suspend fun performDisconnect(reason: String) {
        // The MCP server is closed before the engine stops, which gets a 500 ms grace period and a
        // 1 s timeout. Both calls are skipped when the server never connected, and clearing the
        // fields lets a later connect start over.
        mcpServer?.close()
        httpServer?.stopSuspend(gracePeriodMillis = 500, timeoutMillis = 1_000)
        mcpServer = null
        httpServer = null

        OzLog.i(logSource, "MCP server stopped. $reason")
    }

    override fun dispose() {
        // The base cleanup runs first; only then is the log link removed and the send_sms tool
        // disposed.
        super.dispose()

        OzSystemLogger.removeReference(sendSmsMcpTool.logSource)
        sendSmsMcpTool.dispose()
    }

    override fun toString() = "MCP Server on port ${config.port}"

    companion object {
        /**
         * getEndpointUrl and the route mapping both use this value, so the advertised URL always
         * matches the path that is served.
         */
        const val MCP_PATH = "/mcp"
    }
}
