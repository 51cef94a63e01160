package hu.drareto.smsclient.utils

import java.time.LocalDateTime
import java.time.ZoneOffset

class Converters {

    /**
     * Both directions use UTC and whole seconds, so sub-second precision is lost.
     */
    fun fromEpochSecond(epochSecond: Long): LocalDateTime = LocalDateTime.ofEpochSecond(epochSecond, 0, ZoneOffset.UTC)

    fun localDateTimeToEpochSecond(localDateTime: LocalDateTime): Long = localDateTime.toEpochSecond(ZoneOffset.UTC)
}
