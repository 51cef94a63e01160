/*
 * Stores the whole config as one JSON string under one key, so each save replaces all of it and
 * load decodes it back in one piece.
 */
package hu.drareto.smsclient.service.http.config

import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.json.Json

/**
 * Keeps the HTTP server config as JSON in SharedPreferences; missing or unreadable data loads as
 * the defaults.
 */
class HttpServerConfigRepository(context: Context) {
    companion object {
        private const val PREF_NAME = "http_service_config"
        private const val KEY_HTTP_SERVER_CONFIG_JSON = "http_server_config_json"
    }

    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still load. encodeDefaults writes every
     * field, including those left at their defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun load(): HttpServerConfig {
        val configJson = prefs.getString(KEY_HTTP_SERVER_CONFIG_JSON, null) ?: return HttpServerConfig()
        return runCatching { json.decodeFromString<HttpServerConfig>(configJson) }.getOrElse { HttpServerConfig() }
    }

    fun save(config: HttpServerConfig) {
        // commit = true writes synchronously and blocks the caller until the write is done.
        prefs.edit(commit = true) { putString(KEY_HTTP_SERVER_CONFIG_JSON, json.encodeToString(config)) }
    }
}
