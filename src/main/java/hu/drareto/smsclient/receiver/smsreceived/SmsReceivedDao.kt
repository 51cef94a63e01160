package hu.drareto.smsclient.receiver.smsreceived

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SmsReceivedDao {
    @Query("SELECT * FROM sms_received")
    fun getAll(): List<SmsReceived>

    /**
     * Inserting a row whose slot and transferReferenceId already exist overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sms: SmsReceived)

    @Delete
    fun delete(sms: SmsReceived)
}
