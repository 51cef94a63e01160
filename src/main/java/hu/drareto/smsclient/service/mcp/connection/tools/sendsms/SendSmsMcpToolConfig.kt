/*
 * Holds the settings of an SMS-sending tool, serialized by kotlinx.serialization under snake_case
 * keys, where any missing key takes its Kotlin default.
 */
package hu.drareto.smsclient.service.mcp.connection.tools.sendsms

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes to an enabled tool with five retries
 * four seconds apart.
 */
@Serializable
data class SendSmsMcpToolConfig(
    @SerialName("tool_enabled")
    val toolEnabled: Boolean = true,
    @SerialName("tool_description")
    val toolDescription: String = "Sends an SMS message to a specified phone number.",
    @SerialName("to_phone_number_param_description")
    val toPhoneNumberParamDescription: String =
        "The phone number the SMS should be sent to in international format starting with a plus sign followed by the country code. For example +36201234567",
    @SerialName("sms_text_param_description")
    val smsTextParamDescription: String =
        "The text of the sms messages to be sent. The maximum length is 160 characters",
    @SerialName("subscription_id_param_description")
    val subscriptionIdParamDescription: String =
        "SMS subscription ID to use for sending. Required when sending is allowed on more than one active subscription.",
    @SerialName("max_retry_count")
    val maxRetryCount: Int = 5,
    @SerialName("retry_delay_seconds")
    val retryDelaySeconds: Int = 4
) {
    companion object {
        /**
         * The class does not check fields against these caps; the default retry count equals this
         * one.
         */
        const val MAX_RETRY_COUNT_LIMIT = 5

        /**
         * The default four-second delay is under this fifteen-second cap.
         */
        const val RETRY_DELAY_SECONDS_LIMIT = 15
    }
}
