/*
 * Room DAO for sms_submit_report rows that reads all rows, inserts one and deletes one matched by
 * its composite primary key.
 */
package hu.drareto.smsclient.receiver.smssubmitresult

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SmsSubmitReportDao {
    @Query("SELECT * FROM sms_submit_report")
    fun getAll(): List<SmsSubmitReport>

    @Insert
    fun insert(result: SmsSubmitReport)

    @Delete
    fun delete(result: SmsSubmitReport)
}
