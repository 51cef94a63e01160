/*
 * Kotlinx-serializable payload holding one key string, read from the snake_case field api_key.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiGenerateApiKeyResult(
    @SerialName("api_key")
    val apiKey: String
)
