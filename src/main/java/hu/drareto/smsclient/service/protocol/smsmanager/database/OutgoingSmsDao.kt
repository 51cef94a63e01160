/*
 * Room data access for outgoing_sms rows. The increment and delete helpers each run as one
 * transaction, doing a load, a change and a write. They return the updated or removed row, or null
 * when the id has no row and nothing is written.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import java.time.ZonedDateTime

@Dao
interface OutgoingSmsDao {

    /**
     * Reinserting an existing transferReferenceId fails and keeps the row as it is.
     */
    @Insert
    fun insert(outgoingSms: OutgoingSms)

    @Update
    fun update(outgoingSms: OutgoingSms)

    @Query("SELECT * FROM outgoing_sms WHERE transfer_reference_id = :transferReferenceId")
    fun loadByTransferReferenceId(transferReferenceId: String): OutgoingSms?

    @Query("SELECT * FROM outgoing_sms WHERE submit_requested_timestamp <= :submitRequestedDate")
    fun loadUntilSubmitRequestedDate(submitRequestedDate: ZonedDateTime): List<OutgoingSms>

    @Delete
    fun delete(outgoingSms: OutgoingSms)

    /**
     * This returns the removed row, so callers can still read it after it is gone from the table.
     */
    @Transaction
    fun delete(transferReferenceId: String) = loadByTransferReferenceId(transferReferenceId)?.let {
        delete(it)
        it
    }

    @Transaction
    fun incrementDeliveredCount(transferReferenceId: String): OutgoingSms? =
        loadByTransferReferenceId(transferReferenceId)?.let {
            // It is not capped at numberOfParts, so extra delivery reports push it past the part
            // count.
            it.deliveredCount++
            update(it)
            it
        }

    @Transaction
    fun incrementSubmittedCount(transferReferenceId: String, submittedDate: ZonedDateTime): OutgoingSms? =
        loadByTransferReferenceId(transferReferenceId)?.let {
            it.submittedCount++
            if (it.submittedCount >= it.numberOfParts) {
                it.submittedDate = submittedDate
            }
            update(it)
            it
        }

}
