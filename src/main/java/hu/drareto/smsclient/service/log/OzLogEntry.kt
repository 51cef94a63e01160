/*
 * Holds one level and message, and packs a source name plus a list of entries into a Bundle and
 * back. Each entry is stored under a key suffixed with its list index. The reader walks indices
 * from zero until the first missing key.
 */
package hu.drareto.smsclient.service.log

import android.os.Bundle
import java.io.Serializable

class OzLogEntry(
    val level: OzLogLevel,
    val message: String
) : Serializable {

    companion object {
        private const val LOG_ENTRY_DATA = "log_entry_data"
        private const val LOG_SOURCE = "log_source"

        fun toBundle(logSource: String, logEntries: List<OzLogEntry>): Bundle {
            return Bundle().apply {
                putString(LOG_SOURCE, logSource)

                logEntries.forEachIndexed { index, logEntry ->
                    putSerializable("${LOG_ENTRY_DATA}_$index", logEntry)
                }
            }
        }

        /**
         * Returns null when no source was stored; a bundle with a source but no entries yields an
         * empty list.
         */
        fun fromBundle(data: Bundle): Pair<String, List<OzLogEntry>>? {
            val logSource = data.getString(LOG_SOURCE, null) ?: return null
            val entryList = entryListFromBundle(data)
            return Pair(logSource, entryList)
        }

        @Suppress("DEPRECATION")
        private fun entryListFromBundle(data: Bundle): MutableList<OzLogEntry> {
            val list = mutableListOf<OzLogEntry>()

            var index = 0
            while (true) {
                // Reading stops at the first missing index, so entries stored past a gap are not
                // returned.
                val entry = data.getSerializable("${LOG_ENTRY_DATA}_$index") as OzLogEntry?
                if (entry == null)
                    break

                list.add(entry)
                index++
            }

            return list
        }
    }
}
