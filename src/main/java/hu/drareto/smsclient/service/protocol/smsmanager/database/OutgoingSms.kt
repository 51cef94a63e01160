package hu.drareto.smsclient.service.protocol.smsmanager.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDateTime

@Entity
data class OutgoingSms(
    @PrimaryKey val transferReferenceId: String,
    @ColumnInfo(index = true) val originatorAddress: String,
    val recipientAddress: String,
    val numberOfParts: Int
) {

    @ColumnInfo(index = true) var submitRequestedDate = LocalDateTime.now()!!
    /**
     * MIN means not yet fully submitted; it is set only once submittedCount reaches numberOfParts.
     */
    @ColumnInfo(index = true) var submittedDate = LocalDateTime.MIN!!
    var submittedCount = 0
    var deliveredCount = 0

}
