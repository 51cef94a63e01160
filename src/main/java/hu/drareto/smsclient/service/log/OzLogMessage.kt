/*
 * Models one log line and converts it to and from text made of date, four-letter level code,
 * source name, colon and message. toString and parse share DATE_FORMAT and the level code tables,
 * so lines written by toString have the shape parse expects.
 */
package hu.drareto.smsclient.service.log

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.regex.Pattern

class OzLogMessage(
    val level: OzLogLevel,
    val source: OzLogSource,
    val dateTime: LocalDateTime,
    val message: String
) {

    override fun toString(): String {
        return dateTime.format(DateTimeFormatter.ofPattern(DATE_FORMAT)) +
                " ${levelToString(level)}" +
                " ${source.name}" +
                ": $message"
    }

    companion object {

        private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"

        fun parse(line: String): OzLogMessage? {
            // The date group takes exactly 23 characters drawn from digits, dash, space, colon and
            // dot, which is the length of DATE_FORMAT output. The lazy source group ends at the
            // first ": ", so the message may itself contain colons. Example: after the date, "
            // INFO Sms: sent: ok" gives source Sms and message "sent: ok".
            val groupPattern = Pattern.compile("^([0-9\\-\\ \\:\\.]{23}) ([A-Z]{4}) (.*?): (.*)$")
            val matcher = groupPattern.matcher(line)
            if (!matcher.matches())
                return null

            // A date that fits the character class but not the calendar, or an unknown level code,
            // rejects the whole line.
            val dateTime = matcher.group(1).let(Companion::parseDate) ?: return null
            val level = matcher.group(2).let(Companion::stringToLevel) ?: return null
            val source = OzLogSource(matcher.group(3))
            val message = matcher.group(4)

            return OzLogMessage(level, source, dateTime, message)
        }

        private fun parseDate(dateStr: String): LocalDateTime? {
            return runCatching {
                LocalDateTime.parse(dateStr, DateTimeFormatter.ofPattern(DATE_FORMAT))
            }.getOrNull()
        }

        private fun levelToString(level: OzLogLevel): String {
            return when (level) {
                OzLogLevel.Verbose -> "VERB"
                OzLogLevel.Debug -> "DEBU"
                OzLogLevel.Info -> "INFO"
                OzLogLevel.Warn -> "WARN"
                OzLogLevel.Error -> "ERRO"
                OzLogLevel.Fatal -> "FATA"
            }
        }

        private fun stringToLevel(levelStr: String): OzLogLevel? {
            // Accepts codes in any case, though parse only passes uppercase ones because the
            // pattern limits group 2 to A-Z.
            return when (levelStr.uppercase()) {
                "VERB" -> OzLogLevel.Verbose
                "DEBU" -> OzLogLevel.Debug
                "INFO" -> OzLogLevel.Info
                "WARN" -> OzLogLevel.Warn
                "ERRO" -> OzLogLevel.Error
                "FATA" -> OzLogLevel.Fatal
                else -> null
            }
        }
    }
}
