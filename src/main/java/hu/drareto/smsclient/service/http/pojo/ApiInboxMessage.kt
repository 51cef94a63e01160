/*
 * Serializable message record with address, body, textual date and read flag; JSON key
 * subscription_id fills subscriptionId.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiInboxMessage(
    val id: Long,
    val address: String,
    val body: String,
    val date: String,
    val read: Boolean,
    @SerialName("subscription_id") val subscriptionId: Int,
)
