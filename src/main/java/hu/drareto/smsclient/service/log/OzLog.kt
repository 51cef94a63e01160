/*
 * Turns each logging call into an OzLogMessage stamped with the current local time and passes it
 * to OzSystemLogger.logToConsumers, where the message's source decides which consumers get it. The
 * short helpers only fix the level: v, d, i, w and e map to Verbose, Debug, Info, Warn and Error,
 * and wtf maps to Fatal. Each helper has a String form and a lambda form.
 */
package hu.drareto.smsclient.service.log

import java.time.LocalDateTime

/**
 * Entry point of logging: builds the message and hands it to OzSystemLogger's consumers.
 */
object OzLog {

    fun log(source: OzLogSource, level: OzLogLevel, message: String, prefix: String = "") {
        // The prefix is joined to the message with no separator, so prefix "[A] " and message "x"
        // give "[A] x"; the default empty prefix leaves the message as it is.
        OzSystemLogger.logToConsumers(OzLogMessage(level, source, LocalDateTime.now(), prefix + message))
    }

    fun v(source: OzLogSource, message: String) = log(source, OzLogLevel.Verbose, message)
    fun d(source: OzLogSource, message: String) = log(source, OzLogLevel.Debug, message)
    fun i(source: OzLogSource, message: String) = log(source, OzLogLevel.Info, message)
    fun w(source: OzLogSource, message: String) = log(source, OzLogLevel.Warn, message)
    fun e(source: OzLogSource, message: String) = log(source, OzLogLevel.Error, message)
    fun wtf(source: OzLogSource, message: String) = log(source, OzLogLevel.Fatal, message)

    /**
     * The lambda is invoked right here, before the message reaches OzSystemLogger, so it runs on
     * every call even if no consumer takes the message.
     */
    fun v(source: OzLogSource, message: () -> String) = log(source, OzLogLevel.Verbose, message())
    fun d(source: OzLogSource, message: () -> String) = log(source, OzLogLevel.Debug, message())
    fun i(source: OzLogSource, message: () -> String) = log(source, OzLogLevel.Info, message())
    fun w(source: OzLogSource, message: () -> String) = log(source, OzLogLevel.Warn, message())
    fun e(source: OzLogSource, message: () -> String) = log(source, OzLogLevel.Error, message())
    fun wtf(source: OzLogSource, message: () -> String) = log(source, OzLogLevel.Fatal, message())
}
