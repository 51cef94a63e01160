package hu.drareto.smsclient.service.http.webhook

import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.json.Json

/**
 * Keeps the webhooks as one JSON list in SharedPreferences. Every call reads the stored list, so
 * several instances (server, screen) always see the same data.
 */
class WebhookRepository(context: Context) {
    companion object {
        private const val PREF_NAME = "http_service_webhooks"
        private const val KEY_WEBHOOKS_JSON = "webhooks_json"
        private val sync = Any()
    }

    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    fun getAll(): List<Webhook> {
        val webhooksJson = prefs.getString(KEY_WEBHOOKS_JSON, null) ?: return emptyList()
        return runCatching { json.decodeFromString<List<Webhook>>(webhooksJson) }.getOrElse { emptyList() }
    }

    fun getById(id: String): Webhook? = getAll().find { it.id == id }

    fun add(webhook: Webhook) {
        synchronized(sync) { save(getAll() + webhook) }
    }

    /** Returns the updated webhook, or null when no webhook has this id. */
    fun update(id: String, transform: (Webhook) -> Webhook): Webhook? {
        synchronized(sync) {
            val webhooks = getAll()
            val existing = webhooks.find { it.id == id } ?: return null
            val updated = transform(existing)
            save(webhooks.map { if (it.id == id) updated else it })
            return updated
        }
    }

    fun delete(id: String): Boolean {
        synchronized(sync) {
            val webhooks = getAll()
            if (webhooks.none { it.id == id }) return false
            save(webhooks.filter { it.id != id })
            return true
        }
    }

    private fun save(webhooks: List<Webhook>) {
        prefs.edit(commit = true) { putString(KEY_WEBHOOKS_JSON, json.encodeToString(webhooks)) }
    }
}
