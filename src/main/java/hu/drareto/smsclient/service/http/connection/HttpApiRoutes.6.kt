package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.config.HttpServerConfig
import hu.drareto.smsclient.service.http.pojo.ApiError
import hu.drareto.smsclient.service.http.pojo.ApiHttpConfig
import hu.drareto.smsclient.service.http.pojo.ApiSimAccess
import hu.drareto.smsclient.service.http.pojo.ApiSimpleResult
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

/**
 * Replaces the HTTP server configuration with the one in the request body.
 * Blank credentials and a blank API key keep their current values; the HTTP
 * service is restarted afterwards.
 */
private suspend fun RoutingContext.handlePutConfig(ctx: HttpRouteContext) {
    val request = try {
        // A JSON null body yields null rather than an exception, so it is rethrown to take the
        // same 400 path as malformed input.
        call.receiveNullable<ApiHttpConfig>() ?: throw CannotTransformContentToTypeException(typeOf<ApiHttpConfig>())
    } catch (e: Exception) {
        call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request body: ${e.message ?: "unknown error"}"))
        return
    }
    var newConfig = request.toHttpServerConfig()
    // A blank value means "keep the current one", so this endpoint can never set a credential or
    // the API key to blank.
    if (newConfig.basicAuthUsername.isBlank()) {
        newConfig = newConfig.copy(basicAuthUsername = ctx.config.basicAuthUsername)
    }
    if (newConfig.basicAuthPassword.isBlank()) {
        newConfig = newConfig.copy(basicAuthPassword = ctx.config.basicAuthPassword)
    }
    if (newConfig.apiKey.isBlank()) {
        newConfig = newConfig.copy(apiKey = ctx.config.apiKey)
    }
    // Saving comes first: if it throws, ctx.config stays unchanged and no restart happens.
    ctx.configRepository.save(newConfig)
    ctx.config = newConfig
    ctx.controller.restartHttpService()
    call.respond(ApiSimpleResult(success = true, message = "Config updated. Restarting HTTP server."))
}

/**
 * Copies field by field, so a field added to HttpServerConfig must be added here and in
 * toApiHttpConfig.
 */
private fun ApiHttpConfig.toHttpServerConfig(): HttpServerConfig {
    return HttpServerConfig(
        port = port,
        webGuiEnabled = webGuiEnabled,
        corsEnabled = corsEnabled,
        corsAllowedOrigins = corsAllowedOrigins,
        basicAuthEnabled = basicAuthEnabled,
        basicAuthUsername = basicAuthUsername,
        basicAuthPassword = basicAuthPassword,
        apiKey = apiKey,
        disabledSubscriptionIds = disabledSubscriptionIds,
        sendSmsMaxRetryCount = sendSmsMaxRetryCount,
        sendSmsRetryDelaySeconds = sendSmsRetryDelaySeconds,
    )
}

private fun HttpServerConfig.toApiHttpConfig(): ApiHttpConfig {
    return ApiHttpConfig(
        port = port,
        webGuiEnabled = webGuiEnabled,
        corsEnabled = corsEnabled,
        corsAllowedOrigins = corsAllowedOrigins,
        basicAuthEnabled = basicAuthEnabled,
        basicAuthUsername = basicAuthUsername,
        basicAuthPassword = basicAuthPassword,
        apiKey = apiKey,
        disabledSubscriptionIds = disabledSubscriptionIds,
        sendSmsMaxRetryCount = sendSmsMaxRetryCount,
        sendSmsRetryDelaySeconds = sendSmsRetryDelaySeconds,
    )
}

private suspend fun RoutingContext.handleGetSimAccess(ctx: HttpRouteContext) {
    call.respond(ApiSimAccess(disabledSubscriptionIds = ctx.config.disabledSubscriptionIds))
}

private suspend fun RoutingContext.handlePutSimAccess(ctx: HttpRouteContext) {
    val request = try {
        call.receiveNullable<ApiSimAccess>() ?: throw CannotTransformContentToTypeException(typeOf<ApiSimAccess>())
    } catch (e: Exception) {
        call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request body: ${e.message ?: "unknown error"}"))
        return
    }
    // The request replaces the whole list rather than merging with it; all other settings are
    // kept.
    val newConfig = ctx.config.copy(disabledSubscriptionIds = request.disabledSubscriptionIds)
    // Saved first for the same reason as in handlePutConfig. Unlike that handler, nothing is
    // restarted.
    ctx.configRepository.save(newConfig)
    ctx.config = newConfig
    call.respond(ApiSimpleResult(success = true))
}
