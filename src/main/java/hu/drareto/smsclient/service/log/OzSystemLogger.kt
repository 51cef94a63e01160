/*
 * Keeps a process-wide registry of log consumers per source and forwards each message to them. A
 * source may reference another source, and a message goes to its own source's consumers and then
 * along the reference chain, so parent sources also receive it. Every registry read and write
 * happens under one lock. setReference rejects links that would form a loop, which keeps the
 * forwarding walk finite. Unregistered consumers are closed, except those unregisterConsumers
 * finds still registered under another source.
 */
package hu.drareto.smsclient.service.log

import hu.drareto.smsclient.service.log.consumers.OzLogConsumer
import hu.drareto.smsclient.service.log.consumers.OzLogConsumerFile
import hu.drareto.smsclient.service.log.consumers.OzLogConsumerMemory

/**
 * Contextless class. Allows logging from any place without a Context or other dependency.
 */
class OzSystemLogger {

    companion object {

        private val sync = Any()
        /**
         * Messages below this level are dropped before taking the lock. Every level the code
         * writes reaches the consumers, as the log page shows them all.
         */
        private val logLevel = OzLogLevel.Verbose
        /**
         * One consumer may be listed under several sources; each list keeps registration order,
         * which decides the primary consumer.
         */
        private val consumersBySource = hashMapOf<OzLogSource, MutableList<OzLogConsumer>>()
        /**
         * Each source maps to at most one reference, so the references form chains.
         */
        private val referenceBySource = hashMapOf<OzLogSource, OzLogSource>()

        fun logToConsumers(msg: OzLogMessage) {
            if (msg.level < logLevel)
                return

            // Consumers run while the lock is held, so another thread that logs or registers
            // meanwhile waits until this walk ends.
            synchronized(sync) {
                var currentSource: OzLogSource = msg.source
                while (true) {
                    logToConsumers(currentSource, msg)

                    // The walk ends at the first source without a reference. Example: with A→B→C
                    // set, a message from A reaches A's, then B's, then C's consumers.
                    val refSource = referenceBySource[currentSource] ?: break
                    currentSource = refSource
                }
            }
        }

        private fun logToConsumers(source: OzLogSource, msg: OzLogMessage) {
            val consumers = consumersBySource[source] ?: return

            for (consumer in consumers)
                consumer.log(msg)
        }

        /**
         * Replaces any earlier reference of source. On a cycle the new link is removed and
         * IllegalStateException is thrown, leaving source with no reference at all.
         */
        fun setReference(source: OzLogSource, sourceReference: OzLogSource) {
            synchronized(sync) {
                referenceBySource[source] = sourceReference

                if (isCircularReferenceGraph(source)) {
                    referenceBySource.remove(source)
                    error("Circular log source reference graph detected.")
                }
            }
        }

        fun removeReference(source: OzLogSource) {
            synchronized(sync) {
                var currentSource: OzLogSource = source
                while (true) {
                    val refSource = referenceBySource[currentSource] ?: break
                    referenceBySource.remove(source)

                    currentSource = refSource
                }
            }
        }

        /**
         * Follows the chain from source while recording visited sources; meeting one twice means a
         * loop. Example: with B→A set, adding A→B visits A, B, A and returns true.
         */
        private fun isCircularReferenceGraph(source: OzLogSource): Boolean {
            val sourceLog = mutableListOf<OzLogSource>()

            var currentSource: OzLogSource? = source
            while (currentSource != null) {
                if (currentSource in sourceLog)
                    return true

                sourceLog.add(currentSource)
                currentSource = referenceBySource[currentSource]
            }

            return false
        }

        /**
         * Only the lookup is locked, and getCache is awaited outside the lock because Kotlin does
         * not allow a suspension point inside a synchronized block.
         */
        suspend fun getFileConsumerCache(source: OzLogSource): List<OzLogMessage> {
            val consumer: OzLogConsumerFile?
            synchronized(sync) {
                consumer = getPrimaryConsumer<OzLogConsumerFile>(source)
            }

            val fileConsumer = consumer ?: return emptyList()
            return fileConsumer.getCache()
        }

        fun getFileConsumer(source: OzLogSource): OzLogConsumerFile? {
            synchronized(sync) {
                return getPrimaryConsumer<OzLogConsumerFile>(source)
            }
        }

        suspend fun getMemoryConsumerCache(source: OzLogSource): List<OzLogMessage> {
            val consumer: OzLogConsumerMemory?
            synchronized(sync) {
                consumer = getPrimaryConsumer<OzLogConsumerMemory>(source)
            }

            val memConsumer = consumer ?: return emptyList()
            return memConsumer.getCache()
        }

        /**
         * Returns the first consumer of type T registered directly for source, ignoring
         * references; every caller holds sync.
         */
        private inline fun <reified T : OzLogConsumer> getPrimaryConsumer(source: OzLogSource): T? {
            if (source !in consumersBySource)
                return null

            val consumers = consumersBySource[source] ?: return null
            for (consumer in consumers) {
                if (consumer is T)
                    return consumer
            }

            return null
        }

        fun registerConsumer(source: OzLogSource, consumer: OzLogConsumer) {
            synchronized(sync) {
                // Appends to an existing list and returns early. Registering one consumer twice
                // for the same source stores it twice, so it receives each message twice.
                consumersBySource[source]?.apply {
                    add(consumer)
                    return
                }

                consumersBySource[source] = mutableListOf(consumer)
            }
        }

        /**
         * Removes the consumer from every source and then closes it; a source whose list becomes
         * empty stays in the map.
         */
        fun unregisterConsumer(consumer: OzLogConsumer) {
            synchronized(sync) {
                for (entry in consumersBySource) {
                    if (consumer in entry.value)
                        entry.value.remove(consumer)
                }

                consumer.close()
            }
        }

        fun unregisterConsumers(source: OzLogSource) {
            synchronized(sync) {
                // Returns without closing anything when the source had no consumers registered.
                val consumers = consumersBySource.remove(source) ?: return

                // Consumers still registered for another source are kept open
                for (entry in consumersBySource) {
                    val iterator = consumers.iterator()
                    while (iterator.hasNext()) {
                        val consumer = iterator.next()
                        if (consumer in entry.value)
                            iterator.remove()
                    }
                }

                for (consumer in consumers)
                    consumer.close()
            }
        }
    }
}
