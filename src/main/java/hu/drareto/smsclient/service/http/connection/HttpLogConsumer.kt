/*
 * Serves as a log sink for writers and HTTP readers alike. log appends under the sync lock and
 * publishes after releasing it. sourceNames, getRecentLogs and getCache return copies made under
 * the same lock. reset and close empty the cache but keep the source names.
 */
package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.pojo.ApiLogMessage
import hu.drareto.smsclient.service.log.OzLogMessage
import hu.drareto.smsclient.service.log.consumers.OzLogConsumer

/**
 * Keeps the last [maxEntries] messages of the sources it is registered for and publishes each one
 * as a live log event.
 */
class HttpLogConsumer(private val eventBus: HttpEventBus, private val maxEntries: Int = 200) : OzLogConsumer {
    private val sync = Any()
    private val cache = ArrayDeque<OzLogMessage>()
    private val names = linkedSetOf<String>()

    val sourceNames: Collection<String>
        get() = synchronized(sync) { names.toList() }

    fun getRecentLogs(): List<ApiLogMessage> = synchronized(sync) { cache.map { it.toApiLogMessage() } }

    override suspend fun getCache(): List<OzLogMessage> = synchronized(sync) { cache.toList() }

    override fun log(msg: OzLogMessage) {
        synchronized(sync) {
            cache.addLast(msg)
            // Trims from the oldest end. With maxEntries 200, the 201st message evicts the first;
            // with 0 or less, nothing is kept.
            while (cache.size > maxEntries) cache.removeFirst()
            // Names are never removed, and the linked set keeps first-seen order without
            // duplicates.
            names.add(msg.source.name)
        }
        eventBus.publish(HttpEvent.Log(msg.toApiLogMessage()))
    }

    override fun close() = reset()

    override fun reset() {
        synchronized(sync) { cache.clear() }
    }

    private fun OzLogMessage.toApiLogMessage() =
        ApiLogMessage(level.name.lowercase(), source.name, dateTime.toString(), message)
}
