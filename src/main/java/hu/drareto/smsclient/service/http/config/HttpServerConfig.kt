/*
 * Describes the HTTP server's settings as a serializable value, where snake_case keys map to
 * properties through SerialName and any key missing from the input takes the property's default.
 */
package hu.drareto.smsclient.service.http.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * disabledSubscriptionIds is a Set, so duplicate ids in the decoded input collapse into one entry.
 */
@Serializable
data class HttpServerConfig(
    val port: Int = 9532,
    @SerialName("web_gui_enabled") val webGuiEnabled: Boolean = true,
    @SerialName("cors_enabled") val corsEnabled: Boolean = true,
    @SerialName("cors_allowed_origins") val corsAllowedOrigins: List<String> = listOf("*"),
    @SerialName("basic_auth_enabled") val basicAuthEnabled: Boolean = true,
    @SerialName("basic_auth_username") val basicAuthUsername: String = "",
    @SerialName("basic_auth_password") val basicAuthPassword: String = "",
    @SerialName("api_key") val apiKey: String = "",
    @SerialName("disabled_subscription_ids") val disabledSubscriptionIds: Set<Int> = emptySet(),
    @SerialName("send_sms_max_retry_count") val sendSmsMaxRetryCount: Int = 5,
    @SerialName("send_sms_retry_delay_seconds") val sendSmsRetryDelaySeconds: Int = 4,
) {
    /**
     * The retry defaults of 5 and 4 do not exceed these limits of 5 and 15.
     */
    companion object {
        const val MAX_RETRY_COUNT_LIMIT = 5
        const val RETRY_DELAY_SECONDS_LIMIT = 15
    }
}
