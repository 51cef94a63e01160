package hu.drareto.smsclient.productactivation

import java.io.Serializable
import java.time.LocalDate

/**
 * Travels as a Serializable intent extra to McpServerService, so every field type is
 * Serializable too. A null limitations, or a null limit in it, means that limit does not apply.
 * An unrestrictedSmsLimit of -1 gives no free quota.
 */
data class LicenseInfo(
    val state: LicenseStateType,
    val serialNumber: String? = null,
    val validUntil: LocalDate? = null,
    val unrestrictedSmsLimit: Int = -1,
    val limitations: Limitations? = null,
) : Serializable {

    data class Limitations(
        val connectionLimit: Int? = null,
        val capacityPerMinute: Int? = null,
    ) : Serializable

    /**
     * A license without an end date does not expire.
     */
    fun isActivatedAndNotExpired(): Boolean {
        return state == LicenseStateType.ACTIVATED && (validUntil == null || !validUntil.isBefore(LocalDate.now()))
    }
}
