package hu.drareto.smsclient.service.connection.smsserver.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveryReportDao
import hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveryReportItem
import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedDao
import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedItem
import hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitReportDao
import hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitReportItem

/**
 * Changing the entity list or their columns requires raising this version.
 */
@Database(
    entities = [
        StoredData::class,
        SmsReceivedItem::class,
        SmsDeliveryReportItem::class,
        SmsSubmitReportItem::class
    ],
    version = 3
)
abstract class StoredDataDatabase : RoomDatabase() {
    abstract fun storedDataDao(): StoredDataDao
    abstract fun smsReceivedDao(): SmsReceivedDao
    abstract fun deliveryReportDao(): SmsDeliveryReportDao
    abstract fun submitReportDao(): SmsSubmitReportDao

    companion object {
        private var db: StoredDataDatabase? = null

        /**
         * The database is built once per process, so later calls ignore their context and
         * databaseName and return the cached instance.
         */
        fun getDatabase(context: Context, databaseName: String): StoredDataDatabase {
            return db ?: synchronized(this) {
                // Checked again inside the lock so that two threads passing the first check
                // together build only one database.
                db ?: Room.databaseBuilder(
                    context, StoredDataDatabase::class.java, "stored_data_$databaseName"
                ).build().also {
                    db = it
                }
            }
        }
    }
}
