/*
 * Holds the HTTP API server settings as one immutable value that kotlinx.serialization can read
 * from or write to snake_case JSON.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property lacks a default value, so decoding fails with a missing-field error unless all
 * eleven keys are present; "port" has no SerialName, so its key stays "port".
 */
@Serializable
data class ApiHttpConfig(
    val port: Int,
    @SerialName("web_gui_enabled") val webGuiEnabled: Boolean,
    @SerialName("cors_enabled") val corsEnabled: Boolean,
    @SerialName("cors_allowed_origins") val corsAllowedOrigins: List<String>,
    @SerialName("basic_auth_enabled") val basicAuthEnabled: Boolean,
    @SerialName("basic_auth_username") val basicAuthUsername: String,
    @SerialName("basic_auth_password") val basicAuthPassword: String,
    @SerialName("api_key") val apiKey: String,
    @SerialName("disabled_subscription_ids") val disabledSubscriptionIds: Set<Int>,
    @SerialName("send_sms_max_retry_count") val sendSmsMaxRetryCount: Int,
    @SerialName("send_sms_retry_delay_seconds") val sendSmsRetryDelaySeconds: Int,
)
