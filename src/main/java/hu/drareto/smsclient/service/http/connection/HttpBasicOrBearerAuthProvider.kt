/*
 * Ktor authentication provider that accepts a request when its Authorization header carries either
 * a Bearer token equal to the configured API key or Basic credentials equal to the configured
 * username and password. onAuthenticate passes the header to authenticate, then either stores the
 * resulting principal under the provider's name or registers a challenge that answers 401 with an
 * ApiError body. The settings are copied from Config when the provider is constructed, so later
 * changes to that Config object are not seen.
 */
package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.pojo.ApiError
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.AuthenticationContext
import io.ktor.server.auth.AuthenticationFailedCause
import io.ktor.server.auth.AuthenticationProvider
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.response.respond
import java.util.Base64

class HttpBasicOrBearerAuthProvider(config: Config) : AuthenticationProvider(config) {

    private val basicAuthUsername: String = config.basicAuthUsername
    private val basicAuthPassword: String = config.basicAuthPassword
    private val apiKey: String = config.apiKey

    override suspend fun onAuthenticate(context: AuthenticationContext) {
        val authHeader = context.call.request.headers[HttpHeaders.Authorization]
        val principal = authenticate(authHeader)

        // A missing header gives NoCredentials. A header that is present but fails both schemes,
        // or uses any other scheme, gives InvalidCredentials.
        val cause = when {
            authHeader == null -> AuthenticationFailedCause.NoCredentials
            principal == null -> AuthenticationFailedCause.InvalidCredentials
            else -> null
        }

        if (cause != null) {
            context.challenge(httpAuthChallengeKey, cause) { challenge, call ->
                call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthorized"))
                challenge.complete()
            }
        }

        if (principal != null) {
            context.principal(this.name, principal)
        }
    }

    private fun authenticate(authHeader: String?): UserIdPrincipal? {
        if (authHeader == null) return null
        val trimmed = authHeader.trim()

        // Bearer token authentication
        if (trimmed.startsWith("Bearer ", ignoreCase = true)) {
            // 7 is the length of "Bearer ". For example, "Bearer  abc" becomes " abc", and
            // trimming leaves the token "abc".
            val token = trimmed.substring(7).trim()
            // When apiKey is empty, no token can match, so Bearer authentication is effectively
            // disabled.
            return if (apiKey.isNotEmpty() && token == apiKey) {
                UserIdPrincipal("api-key")
            } else {
                null
            }
        }

        // Basic authentication
        if (trimmed.startsWith("Basic ", ignoreCase = true)) {
            val encoded = trimmed.substring(6).trim()
            // Malformed Base64 makes the decoder throw, and that is treated as a failed login
            // rather than an error.
            val decoded = try {
                String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
            } catch (e: Exception) {
                return null
            }

            // The string is split at the first colon only, so "user:pa:ss" gives the password
            // "pa:ss".
            val colonIndex = decoded.indexOf(':')
            if (colonIndex < 0) return null

            val username = decoded.substring(0, colonIndex)
            val password = decoded.substring(colonIndex + 1)

            return if (username == basicAuthUsername && password == basicAuthPassword) {
                UserIdPrincipal(username)
            } else {
                null
            }
        }

        return null
    }

    /**
     * Every value defaults to an empty string.
     */
    class Config(name: String?, description: String? = null) : AuthenticationProvider.Config(name, description) {
        var basicAuthUsername: String = ""
        var basicAuthPassword: String = ""
        var apiKey: String = ""
    }
}
