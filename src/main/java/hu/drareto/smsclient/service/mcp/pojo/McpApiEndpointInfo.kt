package hu.drareto.smsclient.service.mcp.pojo

import android.os.Bundle
import java.io.Serializable

/**
 * Sent to bound clients with MSG_ENDPOINT_UPDATE. The statistics maps are keyed by subscription
 * id: since the server started, and the persisted totals.
 */
data class McpApiEndpointInfo(
    val mcpServerId: String,
    val endpointUrl: String,
    val basicAuthEnabled: Boolean,
    val basicAuthUsername: String,
    val basicAuthPassword: String,
    val corsEnabled: Boolean,
    val sendSmsStatsBySubId: Map<Int, SendSmsStatistics>,
    val globalSendSmsStatsBySubId: Map<Int, SendSmsStatistics>,
) : Serializable {
    companion object {
        private const val ARG_ITEM_DATA = "mcp_api_endpoint_info_data"

        /**
         * Returns null if the key is missing or holds another type.
         */
        fun fromBundle(data: Bundle) = data.getSerializable(ARG_ITEM_DATA) as? McpApiEndpointInfo
    }

    fun toBundle(): Bundle {
        return Bundle().apply {
            putSerializable(ARG_ITEM_DATA, this@McpApiEndpointInfo)
        }
    }
}
