/*
 * Kotlinx-serializable log entry whose level, source, timestamp and message are all plain strings.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.Serializable

@Serializable
data class ApiLogMessage(
    val level: String,
    val source: String,
    val timestamp: String,
    val message: String)
