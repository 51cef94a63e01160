/*
 * Decodes license details from JSON, mapping snake_case keys onto properties; the expiry date
 * stays an unparsed string.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable keys may be absent; a missing non-default field makes decoding throw.
 */
@Serializable
data class ApiLicenseInfo(
    val state: String,
    @SerialName("valid_until") val validUntil: String? = null,
    @SerialName("serial_number") val serialNumber: String? = null,
    @SerialName("is_activated_and_not_expired") val isActivatedAndNotExpired: Boolean,
    @SerialName("connection_limit") val connectionLimit: Int? = null,
    @SerialName("capacity_per_minute") val capacityPerMinute: Int? = null,
    @SerialName("unrestricted_sms_limit") val unrestrictedSmsLimit: Int
)
