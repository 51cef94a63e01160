/*
 * Defines the operations a log sink implements: reading its cached entries, logging, closing and
 * resetting.
 */
package hu.drareto.smsclient.service.log.consumers

import hu.drareto.smsclient.service.log.OzLogMessage

interface OzLogConsumer {
    suspend fun getCache(): List<OzLogMessage>
    fun log(msg: OzLogMessage)
    fun close();
    fun reset()
}
