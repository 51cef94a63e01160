package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// `subscription_id` estas nedeviga; ĝi restas 'null' se ĝi ne estas donita.
@Serializable
data class ApiSendSmsRequest(val to: String, val text: String, @SerialName("subscription_id")val subscriptionId:Int?=null)
