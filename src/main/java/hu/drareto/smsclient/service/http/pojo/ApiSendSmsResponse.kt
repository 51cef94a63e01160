/*
 * Serializable result of a send-SMS call, with success and status, optional ids and error, and
 * attempt and per-part counters.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, success and status must be present; missing ids and error become null, and
 * missing counters become zero.
 */
@Serializable
data class ApiSendSmsResponse(
  val success: Boolean,
  @SerialName("message_id")
  val messageId: String? = null,
  val status: String,
  @SerialName("subscription_id")
  val subscriptionId: Int? = null,
  val attempt: Int = 0,
  @SerialName("total_parts")
  val totalParts: Int = 0,
  @SerialName("completed_parts")
  val completedParts: Int = 0,
  @SerialName("successful_parts")
  val successfulParts: Int = 0,
  @SerialName("failed_parts")
  val failedParts: Int = 0,
  val error: String? = null
)
