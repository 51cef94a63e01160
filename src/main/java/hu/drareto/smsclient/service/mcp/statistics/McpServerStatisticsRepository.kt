/*
 * Persists statistics per server id as JSON strings in a private SharedPreferences file. Load and
 * save each run on the IO dispatcher. Load returns empty statistics when nothing is stored for
 * that id, and save replaces the previous entry for it.
 */
package hu.drareto.smsclient.service.mcp.statistics

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class McpServerStatisticsRepository(context: Context) {
    companion object {
        private const val PREF_NAME = "mcp_service_statistics"
        private const val KEY_MCP_SERVER_STATISTICS_JSON = "mcp_server_statistics_json"

        /**
         * Each server gets its own key; for example, id "a1" maps to
         * "mcp_server_statistics_json_a1".
         */
        private fun getStatisticsKey(serverId: String) = "${KEY_MCP_SERVER_STATISTICS_JSON}_$serverId"
    }

    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val json = Json {
        // Lets stored JSON that has extra fields still decode into the current class.
        ignoreUnknownKeys = true
        // Writes default-valued fields, such as an empty map, so the saved JSON is complete.
        encodeDefaults = true
    }

    suspend fun load(serverId: String): McpServerStatistics {
        return withContext(Dispatchers.IO) {
            val statsJson = prefs.getString(getStatisticsKey(serverId), null)
                ?: return@withContext McpServerStatistics()
            // Unreadable stored data falls back to empty statistics
            runCatching { json.decodeFromString<McpServerStatistics>(statsJson) }.getOrElse { McpServerStatistics() }
        }
    }

    suspend fun save(serverId: String, statistics: McpServerStatistics) {
        withContext(Dispatchers.IO) {
            prefs.edit {
                val statsJson = json.encodeToString(statistics)
                putString(getStatisticsKey(serverId), statsJson)
            }
        }
    }
}
