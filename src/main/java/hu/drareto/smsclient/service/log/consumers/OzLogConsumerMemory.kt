/*
 * Collects log messages in a lock-guarded list until they are read. getCache returns everything
 * collected so far and empties the list, so each message is handed out only once; close and reset
 * just discard the list.
 */
package hu.drareto.smsclient.service.log.consumers

import hu.drareto.smsclient.service.log.OzLogMessage

class OzLogConsumerMemory : OzLogConsumer {

    override fun toString(): String {
        return "Memory"
    }

    private val sync = Object()
    private val cache: MutableList<OzLogMessage> = mutableListOf()

    /**
     * Reading drains the list, so a second call right after this one returns an empty list.
     */
    override suspend fun getCache(): List<OzLogMessage> {
        return removeCache()
    }

    private fun removeCache(): List<OzLogMessage> {
        synchronized(sync) {
            val c = cache.toList()
            cache.clear()
            return c
        }
    }

    override fun log(msg: OzLogMessage) {
        addToCache(msg)
    }

    private fun addToCache(message: OzLogMessage) {
        synchronized(sync) {
            cache.add(message)
        }
    }

    override fun close() {
        clearCache()
    }

    override fun reset() {
        clearCache()
    }

    private fun clearCache() {
        synchronized(sync) {
            cache.clear()
        }
    }
}
