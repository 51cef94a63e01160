package hu.drareto.smsclient.receiver.smsreceived

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SmsReceivedDao {
    @Query("SELECT * FROM SmsReceived")
    fun getAll(): List<SmsReceived>

    /**
     * Inserting a row whose transferReferenceId already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sms: SmsReceived)

    @Delete
    fun delete(sms: SmsReceived)
}
