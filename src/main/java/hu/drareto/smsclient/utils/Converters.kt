/*
 * Converts between epoch seconds and Java time types. Room applies only the two @TypeConverter
 * methods, which store ZonedDateTime values as Long seconds.
 */
package hu.drareto.smsclient.utils

import androidx.room.TypeConverter
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

class Converters {

    /**
     * Treats the seconds as UTC wall-clock time with zero nanoseconds, so 0 becomes
     * 1970-01-01T00:00.
     */
    fun fromEpochSecond(epochSecond: Long): LocalDateTime = LocalDateTime.ofEpochSecond(epochSecond, 0, ZoneOffset.UTC)

    fun localDateTimeToEpochSecond(localDateTime: LocalDateTime): Long = localDateTime.toEpochSecond(ZoneOffset.UTC)

    /**
     * Stored as true UTC epoch seconds; read back in the system zone.
     */
    @TypeConverter
    fun epochSecondToZonedDateTime(epochSecond: Long): ZonedDateTime = Instant.ofEpochSecond(epochSecond).atZone(ZoneId.systemDefault())

    /**
     * The result does not depend on the zone: 1970-01-01T01:00+01:00 gives 0. Sub-second parts are
     * dropped.
     */
    @TypeConverter
    fun zonedDateTimeToEpochSecond(zonedDateTime: ZonedDateTime): Long = zonedDateTime.toEpochSecond()
}
