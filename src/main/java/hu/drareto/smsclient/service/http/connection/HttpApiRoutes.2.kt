package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.pojo.ApiAuthInfo
import hu.drareto.smsclient.service.http.pojo.ApiError
import hu.drareto.smsclient.service.http.pojo.ApiGenerateApiKeyResult
import hu.drareto.smsclient.service.http.pojo.ApiServerInfo
import hu.drareto.smsclient.service.http.pojo.ApiServiceStatus
import hu.drareto.smsclient.utils.PasswordUtils
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

private const val TRIAL_SMS_TEXT = "Acme Android SMS Gateway Trial version, please visit https://trial-info.example"

fun Route.configurePublicRoutes(ctx: HttpRouteContext) {
    route("/api") {
        get("/auth/info") { handleGetAuthInfo(ctx) }
    }
}

fun Route.configureApiRoutes(ctx: HttpRouteContext) {
    route("/api") {
        get("/info") { handleGetInfo(ctx) }
        get("/status") { handleGetStatus(ctx) }
        get("/subscriptions") { subscriptionsRoute(ctx) }
        post("/sms/send") { smsSendRoute(ctx) }
        get("/inbox") { inboxRoute(ctx) }
        get("/connections") { connectionsRoute(ctx) }
        get("/http/sms-stats") { httpSmsStatsRoute(ctx) }
        get("/mcp/sms-stats") { mcpSmsStatsRoute(ctx) }
        get("/logs/sources") { logSourcesRoute(ctx) }
        get("/logs") { logsRoute(ctx) }
        get("/license") { licenseRoute(ctx) }
        get("/sim-access") { simAccessGetRoute(ctx) }
        put("/sim-access") { simAccessPutRoute(ctx) }
        post("/reconnect") { reconnectRoute(ctx) }
    }
}

fun Route.configureGuiRoutes(ctx: HttpRouteContext) {
    route("/gui") {
        get("/config") { configGetRoute(ctx) }
        put("/config") { handleGuiRoute(ctx) { configPutRoute(ctx) } }
        post("/auth/generate-api-key") { handleGuiRoute(ctx) { handleGenerateApiKey(ctx) } }
        post("/http-service/restart") { handleGuiRoute(ctx) { httpServiceRestartRoute(ctx) } }
        post("/sms-service/start") { handleGuiRoute(ctx) { smsServiceStartRoute(ctx) } }
        post("/sms-service/stop") { handleGuiRoute(ctx) { smsServiceStopRoute(ctx) } }
        post("/mcp-service/start") { handleGuiRoute(ctx) { mcpServiceStartRoute(ctx) } }
        post("/mcp-service/stop") { handleGuiRoute(ctx) { mcpServiceStopRoute(ctx) } }
        post("/sms-forwarding") { handleGuiRoute(ctx) { smsForwardingRoute(ctx) } }
        post("/sms-roaming") { handleGuiRoute(ctx) { smsRoamingRoute(ctx) } }
    }
}

private suspend fun RoutingContext.handleGuiRoute(ctx: HttpRouteContext, routeBlock: suspend RoutingContext.() -> Unit) {
    if (!isGuiRequest()) {
        call.respond(HttpStatusCode.NotFound, ApiError("Not found"))
        return
    }
    routeBlock()
}

// Accepts only same-origin browser requests: the Origin header, or else the Referer,
// has to point at the Host the request was sent to.
private fun RoutingContext.isGuiRequest(): Boolean {
    val host = call.request.headers["Host"] ?: return false
    call.request.headers["Origin"]?.let { origin ->
        return origin == "http://$host" || origin == "https://$host"
    }
    val referer = call.request.headers["Referer"] ?: return false
    return referer.startsWith("http://$host/") || referer.startsWith("https://$host/")
}

private suspend fun RoutingContext.handleGetAuthInfo(ctx: HttpRouteContext) {
    call.respond(ApiAuthInfo(ctx.config.basicAuthEnabled))
}

private suspend fun RoutingContext.handleGenerateApiKey(ctx: HttpRouteContext) {
    val key = PasswordUtils.generateApiKey()
    val updated = ctx.config.copy(apiKey = key)
    ctx.configRepository.save(updated)
    ctx.config = updated
    call.respond(ApiGenerateApiKeyResult(key))
}

private suspend fun RoutingContext.handleGetInfo(ctx: HttpRouteContext) {
    call.respond(ApiServerInfo("Acme SMS Client", ctx.versionName))
}

private suspend fun RoutingContext.handleGetStatus(ctx: HttpRouteContext) {
    val host = call.request.headers["Host"] ?: "localhost"
    val baseUrl = "http://$host"
    call.respond(ApiServiceStatus(
        ctx.controller.isSmsServiceRunning(),
        ctx.controller.isMcpServiceRunning(),
        true,
        ctx.controller.getMcpEndpoint(),
        baseUrl
    ))
}
