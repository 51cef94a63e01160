package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// `subscription_id` is optional; it stays null when it is not given.
@Serializable
data class ApiSendSmsRequest(val to: String, val text: String, @SerialName("subscription_id") val subscriptionId: Int? = null)
