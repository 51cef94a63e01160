/*
 * Serializable single flag, stored under the JSON key auth_enabled.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiAuthInfo(
    @SerialName("auth_enabled") val authEnabled: Boolean
)
