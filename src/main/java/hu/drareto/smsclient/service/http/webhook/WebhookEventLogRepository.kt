package hu.drareto.smsclient.service.http.webhook

import hu.drareto.smsclient.service.log.OzLogSource
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json

/**
 * In-memory repository for webhook event log entries.
 * Keeps at most [maxEntries] recent entries, dropping the oldest ones.
 */
class WebhookEventLogRepository(private val maxEntries: Int = 500) {

    private val entries = CopyOnWriteArrayList<WebhookEventLogEntry>()
    private val json = Json { ignoreUnknownKeys = true }
    private val logSource = OzLogSource.getOrCreate("WebhookEventLog")

    /** Add a new log entry, evicting oldest if at capacity */
    fun add(entry: WebhookEventLogEntry) {
        entries.add(entry)
        // Trimming happens after adding, so a maxEntries of 0 keeps nothing. Concurrent adds may
        // briefly exceed the cap before one loop trims it. Each removeAt copies the whole backing
        // array.
        while (entries.size > maxEntries) {
            entries.removeAt(0)
        }
    }

    /** Get all entries (oldest first) */
    fun getAll(): List<WebhookEventLogEntry> = entries.toList()

    /** Get entries for a specific webhook (oldest first) */
    fun getByWebhookId(webhookId: String): List<WebhookEventLogEntry> {
        return entries.filter { it.webhookId == webhookId }
    }

    /** Get entries filtered by event type (oldest first) */
    fun getByEventType(eventType: WebhookEventType): List<WebhookEventLogEntry> {
        return entries.filter { it.eventType == eventType }
    }

    /** Get entries with filters applied (newest first) */
    fun getFiltered(
        webhookId: String? = null,
        eventType: WebhookEventType? = null,
        success: Boolean? = null,
        limit: Int? = null,
        offset: Int? = null
    ): List<WebhookEventLogEntry> {
        // Filtering works on this snapshot, so entries added or removed meanwhile do not change
        // one call's result.
        var result = entries.toList()

        if (webhookId != null) {
            result = result.filter { it.webhookId == webhookId }
        }
        if (eventType != null) {
            result = result.filter { it.eventType == eventType }
        }
        if (success != null) {
            result = result.filter { it.success == success }
        }

        // Reverse for newest-first ordering
        result = result.reversed()

        // Offset and limit are applied after reversing, counting only matching entries, newest
        // first. Example: 10 matches, offset 2, limit 3 gives the 8th, 7th and 6th oldest. A
        // negative offset is ignored; a negative limit makes take throw.
        if ((offset ?: 0) > 0) {
            result = result.drop(offset ?: 0)
        }
        if (limit != null) {
            result = result.take(limit)
        }

        return result
    }

    /** Clear all log entries */
    fun clear() {
        entries.clear()
    }

    /** Clear entries for a specific webhook */
    fun clearByWebhookId(webhookId: String) {
        entries.removeAll { it.webhookId == webhookId }
    }

    /** Get total entry count */
    fun count(): Int = entries.size
}
