/*
 * Registers a combined basic-or-bearer authentication provider with Ktor: it builds the provider's
 * Config from name and description, applies the caller's configure block, then registers it.
 */
package hu.drareto.smsclient.service.http.connection

import io.ktor.server.auth.AuthenticationConfig

fun AuthenticationConfig.httpAuth(
    name: String? = null,
    description: String? = null,
    configure: HttpBasicOrBearerAuthProvider.Config.() -> Unit,
) {
    val config = HttpBasicOrBearerAuthProvider.Config(
        name = name,
        description = description
    ).apply(configure)

    val provider = HttpBasicOrBearerAuthProvider(config)

    register(provider)
}

internal val httpAuthChallengeKey: Any = "HttpAuth"
