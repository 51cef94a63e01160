/*
 * Room database for outgoing message tracking, at schema version 2. It applies an automatic 1→2
 * migration that rewrites stored timestamps from local wall-clock seconds to UTC. The companion
 * object hands out one instance per database name and builds each at most once.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.database

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.SQLiteConnection
import hu.drareto.smsclient.utils.Converters
import hu.drareto.smsclient.utils.MigrationHelper
import java.util.concurrent.ConcurrentHashMap

@Database(
    entities = [OutgoingSms::class], version = 2,
    autoMigrations = [AutoMigration(from = 1, to = 2, spec = OutgoingSmsDatabase.LocalDateTimeToZonedDateTimeAutoMigration::class)]
)
@TypeConverters(Converters::class)
abstract class OutgoingSmsDatabase : RoomDatabase() {

    abstract fun outgoingSmsDao(): OutgoingSmsDao

    /**
     * Version 1 stored local wall-clock seconds; version 2 stores UTC. The LocalDateTime.MIN
     * "not submitted" value becomes 0.
     */
    class LocalDateTimeToZonedDateTimeAutoMigration : AutoMigrationSpec {
        override fun onPostMigrate(connection: SQLiteConnection) {
            // This runs after Room has applied the schema step, so it only rewrites the values in
            // the two timestamp columns.
            MigrationHelper.convertLocalEpochSecondColumnsToUtc(
                connection, "outgoing_sms", "submitted_timestamp", "submit_requested_timestamp"
            )
        }
    }

    companion object {

        /**
         * Keyed by the name as given, without the file prefix added below.
         */
        private val dbs = ConcurrentHashMap<String, OutgoingSmsDatabase>()

        /**
         * Each databaseName gets its own instance; later calls with the same name return it.
         */
        fun getDatabase(context: Context, databaseName: String): OutgoingSmsDatabase = dbs[databaseName] ?: synchronized(this) {
            // The map is checked again inside the lock so two threads racing on the same name
            // build only one instance. The lock is the companion object, so builds for different
            // names also wait on each other.
            dbs[databaseName] ?: Room.databaseBuilder(
                context,
                OutgoingSmsDatabase::class.java,
                "sms_manager_" + databaseName
            ).build().also {
                dbs[databaseName] = it
            }
        }

    }

}
