package hu.drareto.smsclient.service.protocol.smsmanager.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [OutgoingSms::class], version = 1, exportSchema = false)
@TypeConverters(RoomLocalDateTimeConverter::class)
abstract class OutgoingSmsDatabase : RoomDatabase() {

    abstract fun outgoingSmsDao(): OutgoingSmsDao

    companion object {

        private var db: OutgoingSmsDatabase? = null

        /**
         * The first call fixes the file name; later calls return that same instance whatever
         * databaseName they pass.
         */
        fun getDatabase(context: Context, databaseName: String): OutgoingSmsDatabase = db ?: synchronized(this) {
            db ?: Room.databaseBuilder(
                context,
                OutgoingSmsDatabase::class.java,
                "sms_manager_" + databaseName
            ).build().also {
                db = it
            }
        }

    }

}
