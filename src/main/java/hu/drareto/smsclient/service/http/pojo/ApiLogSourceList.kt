/*
 * Serializable pairing of an integer count with a list of log source names.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.Serializable

@Serializable
data class ApiLogSourceList(
    val count: Int,
    val sources: List<String>)
