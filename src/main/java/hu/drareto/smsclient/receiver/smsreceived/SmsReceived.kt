package hu.drareto.smsclient.receiver.smsreceived

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.io.Serializable

@Entity(
    tableName = "sms_received",
    primaryKeys = ["sim_slot_index", "transfer_reference_id"]
)
/**
 * Serializable lets instances travel in Intent or Bundle extras.
 */
data class SmsReceived(
    @ColumnInfo(name = "sim_slot_index")
    val simSlotIndex: Int,

    @ColumnInfo(name = "transfer_reference_id")
    val transferReferenceId: String,

    @ColumnInfo(name = "originator_address")
    val originatorAddress: String,
    val payload: String
): Serializable
