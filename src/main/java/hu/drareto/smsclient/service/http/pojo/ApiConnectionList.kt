/*
 * Kotlinx-serializable payload pairing an integer count with a list of connection entries.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.Serializable

@Serializable
data class ApiConnectionList(
    val count: Int,
    val connections: List<ApiConnectionInfo>
)
