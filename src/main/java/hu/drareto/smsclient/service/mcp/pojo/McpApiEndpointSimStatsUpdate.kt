/*
 * Carries one MCP server's per-subscription send counts, both since that server started and the
 * overall totals, inside a Bundle as a single Serializable value under a fixed key.
 */
package hu.drareto.smsclient.service.mcp.pojo

import android.os.Bundle
import java.io.Serializable

/**
 * Sent to bound clients with MSG_SIM_STATS_UPDATE after each change of the send statistics.
 */
data class McpApiEndpointSimStatsUpdate(
    val mcpServerId: String,
    val sinceMcpServerStartSendSmsStatsBySubId: Map<Int, SendSmsStatistics>,
    val globalSendSmsStatsBySubId: Map<Int, SendSmsStatistics>,
) : Serializable {
    companion object {
        private const val ARG_ITEM_DATA = "mcp_api_endpoint_sim_stats_update_data"

        /**
         * Returns null when the Bundle lacks the key or holds another type under it.
         */
        fun fromBundle(data: Bundle) = data.getSerializable(ARG_ITEM_DATA) as? McpApiEndpointSimStatsUpdate
    }

    fun toBundle(): Bundle {
        return Bundle().apply {
            putSerializable(ARG_ITEM_DATA, this@McpApiEndpointSimStatsUpdate)
        }
    }
}
