package hu.drareto.smsclient.receiver.smsreceived

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(
    tableName = "SmsReceived"
)
/**
 * Serializable lets instances travel in Intent or Bundle extras.
 */
data class SmsReceived(
    val simSlotIndex: Int,

    @PrimaryKey
    val transferReferenceId: String,

    val originatorAddress: String,
    val payload: String
): Serializable
