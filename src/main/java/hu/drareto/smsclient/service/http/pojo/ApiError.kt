/*
 * Kotlinx-serializable payload carrying one message string under the JSON key error.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error: String)
