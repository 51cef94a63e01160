/*
 * Room entity holding one row per outgoing message, keyed by its transfer reference id, that
 * tracks how many of its parts were submitted and delivered.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import hu.drareto.smsclient.utils.Converters
import java.time.ZonedDateTime

@Entity(tableName = "outgoing_sms")
data class OutgoingSms(
    @PrimaryKey @ColumnInfo(name = "transfer_reference_id") val transferReferenceId: String,
    @ColumnInfo(name = "originator_address") val originatorAddress: String,
    @ColumnInfo(name = "recipient_address") val recipientAddress: String,
    @ColumnInfo(name = "part_count_total") val numberOfParts: Int
) {

    /**
     * It defaults to the moment the object is built, in the system default zone, so a new row
     * records when it was requested.
     */
    @ColumnInfo(name = "submit_requested_timestamp") var submitRequestedDate = ZonedDateTime.now()!!
    /**
     * Epoch 0 means not yet fully submitted; it is set only once submittedCount reaches numberOfParts.
     */
    @ColumnInfo(name = "submitted_timestamp") var submittedDate = Converters().epochSecondToZonedDateTime(0)
    /**
     * Both counters start at 0 and are raised one at a time by the DAO increment methods.
     */
    @ColumnInfo(name = "part_count_submitted") var submittedCount = 0
    @ColumnInfo(name = "part_count_delivered") var deliveredCount = 0

}
