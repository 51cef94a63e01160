package hu.drareto.smsclient.service.mcp.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stored as JSON inside McpServerStatistics and carried in Bundles, so it is both
 * kotlinx-serializable and java.io.Serializable.
 */
@Serializable
data class SendSmsStatistics(
    @SerialName("sent_successfully_count")
    val sentSuccessfullyCount: Int = 0,
    @SerialName("sent_failed_count")
    val sentFailedCount: Int = 0,
) : java.io.Serializable
