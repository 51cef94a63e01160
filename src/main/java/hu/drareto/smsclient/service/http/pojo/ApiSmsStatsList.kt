/*
 * Serializable payload pairing a count with an ApiSmsStats list; their agreement is unchecked.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.Serializable

@Serializable
data class ApiSmsStatsList(
    val count: Int,
    val stats: List<ApiSmsStats>
)
