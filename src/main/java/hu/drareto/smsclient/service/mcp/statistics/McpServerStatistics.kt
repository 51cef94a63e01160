/*
 * Holds SMS sending statistics keyed by integer sub id, serializable both as JSON and through Java
 * serialization.
 */
package hu.drareto.smsclient.service.mcp.statistics

import hu.drareto.smsclient.service.mcp.pojo.SendSmsStatistics
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class McpServerStatistics (
    @SerialName("send_sms_stats_by_sub_id")
    val sendSmsStatsBySubId: Map<Int, SendSmsStatistics> = emptyMap(),
) : java.io.Serializable
