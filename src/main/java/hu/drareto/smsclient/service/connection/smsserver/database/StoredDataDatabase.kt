/*
 * Defines the Room database holding stored data rows next to SMS submit reports, delivery reports
 * and received SMS records, and hands out one cached instance per database name. Callers get an
 * instance through getDatabase and reach each table through its DAO accessor. The schema is at
 * version 4; the step from 3 to 4 also rewrites delivery timestamps from local seconds to UTC.
 */
package hu.drareto.smsclient.service.connection.smsserver.database

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.SQLiteConnection
import hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveryReportDao
import hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveryReport
import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedDao
import hu.drareto.smsclient.receiver.smsreceived.SmsReceived
import hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitReportDao
import hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitReport
import hu.drareto.smsclient.utils.Converters
import hu.drareto.smsclient.utils.MigrationHelper
import java.util.concurrent.ConcurrentHashMap

/**
 * Room applies the AutoMigration steps in sequence, so a version 1 file goes 1 to 2, 2 to 3, then
 * 3 to 4; raising the version needs a matching new entry.
 */
@Database(
    entities = [
        StoredData::class,
        SmsSubmitReport::class,
        SmsDeliveryReport::class,
        SmsReceived::class
    ],
    version = 4,
    autoMigrations = [
        AutoMigration(from = 1, to = 2),
        AutoMigration(from = 2, to = 3),
        AutoMigration(from = 3, to = 4, spec = StoredDataDatabase.LocalDateTimeToZonedDateTimeAutoMigration::class)
    ]
)
@TypeConverters(Converters::class)
abstract class StoredDataDatabase : RoomDatabase() {
    abstract fun storedDataDao(): StoredDataDao
    abstract fun smsReceivedDao(): SmsReceivedDao
    abstract fun deliveryReportDao(): SmsDeliveryReportDao
    abstract fun submitReportDao(): SmsSubmitReportDao

    /**
     * Delivery dates up to version 3 counted local wall-clock seconds; from version 4 they are UTC.
     */
    class LocalDateTimeToZonedDateTimeAutoMigration : AutoMigrationSpec {
        /**
         * Runs after Room has applied the 3 to 4 schema changes, so the column already sits in its
         * new table when its values are rewritten.
         */
        override fun onPostMigrate(connection: SQLiteConnection) {
            MigrationHelper.convertLocalEpochSecondColumnsToUtc(connection, "sms_delivery_report", "delivery_date_timestamp")
        }
    }

    companion object {
        private val dbs = ConcurrentHashMap<String, StoredDataDatabase>()

        /**
         * The database is built once per databaseName, so later calls with the same name ignore
         * their context and return the cached instance.
         */
        fun getDatabase(context: Context, databaseName: String): StoredDataDatabase {
            // The first lookup skips the lock when the instance is already cached. The second
            // lookup inside the lock stops two concurrent first callers from each building a
            // database for the same name.
            return dbs[databaseName] ?: synchronized(this) {
                dbs[databaseName] ?: Room.databaseBuilder(
                    context, StoredDataDatabase::class.java, "stored_data_$databaseName"
                ).build().also {
                    dbs[databaseName] = it
                }
            }
        }
    }
}
