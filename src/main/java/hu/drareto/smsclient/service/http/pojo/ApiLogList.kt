/*
 * Decodes JSON holding a count alongside a list of log messages.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.Serializable

@Serializable
data class ApiLogList(
    val count: Int,
    val messages: List<ApiLogMessage>
)
