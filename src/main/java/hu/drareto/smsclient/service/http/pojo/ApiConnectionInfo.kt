/*
 * Carries one SIM slot's connection settings and SMS counters as JSON via kotlinx.serialization,
 * mapping snake_case keys to camelCase properties with SerialName.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only link has a default, so decoding fails if any other key is missing; link may be absent or
 * null.
 */
@Serializable
data class ApiConnectionInfo(
    @SerialName("sim_slot_index")
    val simSlotIndex: Int,
    @SerialName("display_name")
    val displayName: String,
    val number: String,
    val host: String,
    val port: Int,
    val username: String,
    val link: String? = null,

    @SerialName("sms_sent_count")
    val smsSentCount: Int,

    @SerialName("sms_send_failed_count")
    val smsSendFailedCount: Int,

    @SerialName("sms_received_count")
    val smsReceivedCount: Int,

    @SerialName("is_incoming_sms_forwarding_enabled")
    val isIncomingSmsForwardingEnabled: Boolean,

    @SerialName("allow_sms_while_roaming")
    val allowSmsWhileRoaming: Boolean,

    @SerialName("is_client")
    val isClient: Boolean
)
