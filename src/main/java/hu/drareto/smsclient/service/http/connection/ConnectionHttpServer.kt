/*
 * Runs an embedded Ktor CIO HTTP server as a Connection whose connect and disconnect start and
 * stop it. On connect, the route context's log consumer is registered, the server starts without
 * blocking, and the webhook dispatcher is published through a shared holder; disconnect clears
 * that holder before stopping the server. The server module installs JSON negotiation, SSE,
 * optional CORS, a verbose call logger and authentication, then mounts public, protected and
 * static routes. Protected routes are wrapped in the named auth provider only while basic auth is
 * enabled.
 */
package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.connection.Connection
import hu.drareto.smsclient.service.http.config.HttpServerConfig
import hu.drareto.smsclient.service.http.webhook.WebhookDispatcherHolder
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogLevel
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.log.OzSystemLogger
import hu.drareto.smsclient.service.protocol.ConnectionState

import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.authenticate
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.request.httpMethod
import io.ktor.server.request.httpVersion
import io.ktor.server.request.path
import io.ktor.server.routing.Route
import io.ktor.server.routing.routing
import io.ktor.server.sse.SSE

import kotlinx.serialization.json.Json

/**
 * The HTTP server as a connection: connecting starts Ktor (CIO) on the configured port with the
 * routes of [routeContext], disconnecting stops it.
 */
class ConnectionHttpServer(val routeContext: HttpRouteContext) : Connection("HTTP-server") {
  override val logSource = OzLogSource.getOrCreate("C[HTTP-server]")
  /**
   * Null until a connect succeeds; holds the running engine so disconnect can stop it.
   */
  private var server: EmbeddedServer<*, *>? = null

  override suspend fun performConnect(): ConnectionState {
    val config = routeContext.config
    OzSystemLogger.registerConsumer(logSource, routeContext.logConsumer)
    // wait = false makes startSuspend return once the engine is up, so connect can finish; the
    // module receives the config read above, so the routes reflect it as of this connect.
    server = embeddedServer(CIO, port = config.port) { module(config) }.startSuspend(wait = false)
    // Published through a shared holder so code outside this class can reach the dispatcher while
    // the server runs.
    WebhookDispatcherHolder.dispatcher = routeContext.webhookDispatcher
    OzLog.i(logSource, "HTTP server listening on port ${config.port}.")
    return ConnectionState.Connected
  }

  override suspend fun performDisconnect(reason: String) {
    // Cleared before the engine stops, so the holder is empty from the start of shutdown.
    WebhookDispatcherHolder.dispatcher = null
    // In-flight calls get up to 1 s of grace and the stop is forced by 2 s; the safe call makes
    // this a no-op if the server never started.
    server?.stopSuspend(STOP_GRACE_PERIOD_MS, STOP_TIMEOUT_MS)
    server = null
    OzLog.i(logSource, "HTTP server stopped. $reason")
  }

  // The public routes and the static web GUI files need no login; everything else does while
  // basic auth is enabled.
  private fun Application.module(config: HttpServerConfig) {
    install(ContentNegotiation) { json(httpJson) }
    install(SSE)
    if (config.corsEnabled) installCors(config.corsAllowedOrigins, config.basicAuthEnabled)
    install(HttpRequestLogger) { logSource = this@ConnectionHttpServer.logSource }
    install(Authentication) {
      // Registered under AUTH_NAME so the authenticate(AUTH_NAME) block below resolves to this
      // provider, which receives both the basic credentials and the API key.
      httpAuth(AUTH_NAME) {
        basicAuthUsername = config.basicAuthUsername
        basicAuthPassword = config.basicAuthPassword
        apiKey = config.apiKey
      }
    }
    routing {
      configurePublicRoutes(routeContext)
      // With basic auth off, the same routes are mounted with no authenticate wrapper, so the
      // provider configured above is not applied to them.
      if (config.basicAuthEnabled) {
        authenticate(AUTH_NAME) { configureProtectedRoutes(config) }
      } else {
        configureProtectedRoutes(config)
      }
      // Static files are mounted outside any authenticate block, so they are served without login;
      // the GUI routes themselves are in the protected set.
      if (config.webGuiEnabled) configureStaticRoutes(routeContext.appContext)
    }
  }

  /**
   * Mounts the routes on whichever Route it is called on, which is either the authenticate block
   * or the routing root.
   */
  private fun Route.configureProtectedRoutes(config: HttpServerConfig) {
    configureApiRoutes(routeContext)
    configureWebhookRoutes(routeContext)
    configureSseRoutes(routeContext)
    if (config.webGuiEnabled) configureGuiRoutes(routeContext)
  }

  companion object {
    private const val AUTH_NAME = "http-auth"
    private const val STOP_GRACE_PERIOD_MS = 1_000L
    private const val STOP_TIMEOUT_MS = 2_000L
  }
}

class HttpRequestLoggerConfig {
  /**
   * When left null, every hook of the plugin returns at once and nothing is logged.
   */
  var logSource: OzLogSource? = null
}

/**
 * ignoreUnknownKeys lets request bodies carry fields the models lack; encodeDefaults writes
 * properties even when they hold their default values.
 */
val httpJson = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
}

val HttpRequestLogger = createApplicationPlugin(
  name = "HttpRequestLogger", createConfiguration = ::HttpRequestLoggerConfig
) {
  onCall { call ->
    val logSource = pluginConfig.logSource ?: return@onCall
    val method = call.request.httpMethod.value
    val path = call.request.path()
    val protocol = call.request.httpVersion
    val headers = call.request.headers.entries().joinToString("\n") { (key, values) ->
      // Credentials are not written to the log
      val shown = if (key.equals("Authorization", ignoreCase = true)) "***" else values.joinToString()
      "$key: $shown"
    }
    OzLog.log(
      logSource,
      OzLogLevel.Verbose,
      "$method $path $protocol\n$headers",
      "--> "
    )
  }
  // Fires when a handler reads the body, so a call whose body is read is logged twice: once by
  // onCall and once here with the body.
  onCallReceive { call, body ->
    val logSource = pluginConfig.logSource ?: return@onCallReceive
    val method = call.request.httpMethod.value
    val path = call.request.path()
    val protocol = call.request.httpVersion
    val headers = call.request.headers.entries().joinToString("\n") { (key, values) ->
      // Credentials are not written to the log
      val shown = if (key.equals("Authorization", ignoreCase = true)) "***" else values.joinToString()
      "$key: $shown"
    }
    OzLog.log(
      logSource,
      OzLogLevel.Verbose,
      "$method $path $protocol\n$headers\n\n$body",
      "--> "
    )
  }
  onCallRespond { call, body ->
    val logSource = pluginConfig.logSource ?: return@onCallRespond
    val protocol = call.request.httpVersion
    // The status can still be null when the response is being sent; it is then logged as 0 with an
    // empty message.
    val statusCode = call.response.status()?.value ?: 0
    val statusMessage = call.response.status()?.description ?: ""
    val headers = call.response.headers.allValues().entries().joinToString("\n") { (key, values) ->
      "$key: ${values.joinToString()}"
    }
    OzLog.log(
      logSource,
      OzLogLevel.Verbose,
      "$protocol $statusCode $statusMessage\n$headers\n\n$body",
      "<-- "
    )
  }
}

fun Application.installCors(allowedOrigins: List<String>, authEnabled: Boolean) {
  install(CORS) {
    if (allowedOrigins.contains("*")) {
      anyHost()
    } else {
      allowedOrigins.forEach { origin ->
        parseOrigin(origin)?.let { (host, scheme) ->
          allowHost(host, listOf(scheme))
        }
      }
    }

    allowMethod(HttpMethod.Options)
    allowMethod(HttpMethod.Get)
    allowMethod(HttpMethod.Post)
    allowMethod(HttpMethod.Put)
    allowMethod(HttpMethod.Delete)
    allowMethod(HttpMethod.Patch)
    allowMethod(HttpMethod.Head)

    // Needed so preflights for non-simple content types such as application/json are accepted.
    allowNonSimpleContentTypes = true
    allowHeader("Content-Type")
    allowHeader("Authorization")
    allowHeader("Accept")
    allowHeader("Cache-Control")
    exposeHeader("Content-Type")
  }
}

// Splits an origin into host and scheme; origins without a scheme default to http
private fun parseOrigin(origin: String): Pair<String, String>? {
  val trimmed = origin.trim()
  val schemeEndIndex = trimmed.indexOf("://")
  if (schemeEndIndex < 0) return Pair(trimmed, "http")

  val scheme = trimmed.substring(0, schemeEndIndex)
  val hostAndPort = trimmed.substring(schemeEndIndex + 3)
  val host = hostAndPort.substringBefore("/")
  return Pair(host, scheme)
}
