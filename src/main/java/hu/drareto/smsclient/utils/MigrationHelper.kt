package hu.drareto.smsclient.utils

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

object MigrationHelper {

    /**
     * Reinterprets a seconds value that counted local wall-clock time as a true UTC epoch second
     * using the system zone. Negative input maps to 0.
     */
    fun convertLocalEpochSecondToUtc(localEpochSecond: Long) : Long {
        if (localEpochSecond < 0) {
            return 0
        }
        val localDateTime = LocalDateTime.ofEpochSecond(localEpochSecond, 0, ZoneOffset.UTC)
        return localDateTime.atZone(ZoneId.systemDefault()).toEpochSecond()
    }
}
