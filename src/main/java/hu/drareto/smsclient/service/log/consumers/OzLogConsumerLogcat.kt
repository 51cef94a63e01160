/*
 * Forwards each log message to Android logcat at the priority that matches its level, using a tag
 * built from OZ_, the configured tag and the message source. It keeps no cache, so getCache always
 * returns an empty list, and close and reset do nothing.
 */
package hu.drareto.smsclient.service.log.consumers

import android.util.Log
import hu.drareto.smsclient.service.log.OzLogLevel
import hu.drareto.smsclient.service.log.OzLogMessage

class OzLogConsumerLogcat(private val tag: String) : OzLogConsumer {

    companion object {
        const val TAG_PREFIX = "OZ_"
    }

    override fun toString(): String {
        return "Logcat, $tag"
    }

    override suspend fun getCache(): List<OzLogMessage> {
        return listOf()
    }

    override fun log(msg: OzLogMessage) {
        // Example: tag "Main" and a source named Sms give "OZ_Main_Sms".
        val finalTag = TAG_PREFIX + tag + "_" + msg.source.name
        when (msg.level) {
            OzLogLevel.Verbose -> Log.v(finalTag, msg.message)
            OzLogLevel.Debug -> Log.d(finalTag, msg.message)
            OzLogLevel.Info -> Log.i(finalTag, msg.message)
            OzLogLevel.Warn -> Log.w(finalTag, msg.message)
            OzLogLevel.Error -> Log.e(finalTag, msg.message)
            OzLogLevel.Fatal -> Log.wtf(finalTag, msg.message)
            else -> {/*do nothing*/
            }
        }
    }

    override fun close() {
        // do nothing
    }

    override fun reset() {
        // do nothing
    }
}
