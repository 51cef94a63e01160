/*
 * Reports whether the SMS, MCP and HTTP services are running, along with optional endpoints,
 * serialized under snake_case JSON keys.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires the three running flags, but either endpoint may be absent and then stays
 * null.
 */
@Serializable
data class ApiServiceStatus(
    @SerialName("sms_service_running") val smsServiceRunning: Boolean,
    @SerialName("mcp_service_running") val mcpServiceRunning: Boolean,
    @SerialName("http_service_running") val httpServiceRunning: Boolean,
    @SerialName("mcp_endpoint") val mcpEndpoint: String? = null,
    @SerialName("http_endpoint") val httpEndpoint: String? = null
)
