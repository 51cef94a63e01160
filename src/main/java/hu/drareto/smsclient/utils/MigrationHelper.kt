/*
 * Helps database migrations reinterpret stored epoch seconds that were written as local wall-clock
 * time, turning them into real UTC epoch seconds and rewriting the chosen columns of a table in
 * place.
 */
package hu.drareto.smsclient.utils

import androidx.sqlite.SQLiteConnection
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

object MigrationHelper {

    fun convertLocalEpochSecondToUtc(localEpochSecond: Long) : Long {
        if (localEpochSecond < 0) {
            return 0
        }
        // The seconds are read as a wall-clock time in UTC and then placed in the system zone. For
        // example, in a zone at UTC+2 the value moves back by 7200 seconds.
        val localDateTime = LocalDateTime.ofEpochSecond(localEpochSecond, 0, ZoneOffset.UTC)
        return localDateTime.atZone(ZoneId.systemDefault()).toEpochSecond()
    }

    /**
     * Rewrites the given seconds columns of every row of table with [convertLocalEpochSecondToUtc].
     */
    fun convertLocalEpochSecondColumnsToUtc(connection: SQLiteConnection, table: String, vararg columns: String) {
        // All rows are read first, and they are updated only after the SELECT statement has been
        // closed.
        val rows = mutableListOf<LongArray>()
        connection.prepare("SELECT rowid, ${columns.joinToString { "`$it`" }} FROM `$table`").use { statement ->
            while (statement.step()) {
                // Index 0 holds the rowid, and indices 1 to n hold the columns in the order given,
                // matching the SELECT list.
                rows.add(LongArray(columns.size + 1) { statement.getLong(it) })
            }
        }
        connection.prepare("UPDATE `$table` SET ${columns.joinToString { "`$it` = ?" }} WHERE rowid = ?").use { statement ->
            for (row in rows) {
                columns.indices.forEach { statement.bindLong(it + 1, convertLocalEpochSecondToUtc(row[it + 1])) }
                statement.bindLong(columns.size + 1, row[0])
                statement.step()
                // reset lets the same prepared UPDATE be bound again for the next row.
                statement.reset()
            }
        }
    }
}
