package hu.drareto.smsclient.service.protocol.smsmanager.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import java.time.LocalDateTime

@Dao
interface OutgoingSmsDao {

    /**
     * Reinserting an existing transferReferenceId replaces the row, resetting both counters and
     * dates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(outgoingSms: OutgoingSms)

    @Update
    fun update(outgoingSms: OutgoingSms)

    @Query("SELECT * FROM outgoingSms WHERE transferReferenceId = :transferReferenceId")
    fun loadByTransferReferenceId(transferReferenceId: String): OutgoingSms?

    @Query("SELECT * FROM outgoingSms WHERE submitRequestedDate < :submitRequestedDate")
    fun loadUntilSubmitRequestedDate(submitRequestedDate: LocalDateTime): List<OutgoingSms>

    @Delete
    fun delete(outgoingSms: OutgoingSms)

    /**
     * Returns the deleted row, or null when no row matches.
     */
    fun delete(transferReferenceId: String) = loadByTransferReferenceId(transferReferenceId)?.let {
        delete(it)
        it
    }

    fun incrementDeliveredCount(transferReferenceId: String): OutgoingSms? =
        loadByTransferReferenceId(transferReferenceId)?.let {
            it.deliveredCount++
            update(it)
            it
        }

    fun incrementSubmittedCount(transferReferenceId: String, submittedDate: LocalDateTime): OutgoingSms? =
        loadByTransferReferenceId(transferReferenceId)?.let {
            it.submittedCount++
            if (it.submittedCount >= it.numberOfParts) {
                it.submittedDate = submittedDate
            }
            update(it)
            it
        }

}
