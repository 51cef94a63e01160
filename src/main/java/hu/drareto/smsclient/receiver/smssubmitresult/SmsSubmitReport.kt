package hu.drareto.smsclient.receiver.smssubmitresult

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.io.Serializable
import java.time.ZonedDateTime

/**
 * Serializable data class; equality compares all six fields. dateTime defaults to the time the
 * report is made.
 */
@Entity(
    tableName = "sms_submit_report",
    primaryKeys = ["sim_slot_index", "transfer_reference_id", "reference_number"]
)
data class SmsSubmitReport(@ColumnInfo(name = "sim_slot_index") val simSlotIndex: Int,
    @ColumnInfo(name = "transfer_reference_id") val transferReferenceId: String,
    @ColumnInfo(name = "reference_number") val referenceNumber: Int,
    @ColumnInfo(name = "is_successfully_sent") val isSuccessfullySent: Boolean,
    @ColumnInfo(name = "timestamp", defaultValue = "0") val dateTime: ZonedDateTime = ZonedDateTime.now(),
    @ColumnInfo(name = "error_message") val errorMessage: String): Serializable
