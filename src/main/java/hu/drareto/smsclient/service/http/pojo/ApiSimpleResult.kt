/*
 * Holds a success flag and an optional message; a message field missing from the JSON decodes as
 * null.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.Serializable

@Serializable
data class ApiSimpleResult(
    val success: Boolean,
    val message: String? = null,
)
