/*
 * Room data access for stored delivery reports: read all of them, insert one, or delete one.
 */
package hu.drareto.smsclient.receiver.smsdelivered

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SmsDeliveryReportDao {
    @Query("SELECT * FROM sms_delivery_report")
    fun getAll(): List<SmsDeliveryReport>

    /**
     * Default ABORT strategy: inserting a duplicate key throws.
     */
    @Insert
    fun insert(report: SmsDeliveryReport)

    @Delete
    fun delete(report: SmsDeliveryReport)
}
