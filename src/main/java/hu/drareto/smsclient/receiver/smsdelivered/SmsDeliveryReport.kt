/*
 * Room entity for one delivery report; the receiver builds it and saveToDatabase inserts it into
 * the database of its SIM slot.
 */
package hu.drareto.smsclient.receiver.smsdelivered

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.io.Serializable
import java.time.ZonedDateTime

/**
 * The three-column key means one row per SIM slot, message ID and message part.
 */
@Entity(
    tableName = "sms_delivery_report",
    primaryKeys = ["sim_slot_index", "transfer_reference_id", "reference_number"]
)
data class SmsDeliveryReport(
    @ColumnInfo(name = "sim_slot_index") val simSlotIndex: Int,
    @ColumnInfo(name = "transfer_reference_id") val transferReferenceId: String,
    @ColumnInfo(name = "reference_number") val referenceNumber: Int,
    @ColumnInfo(name = "is_successfully_delivered") val isSuccessfullyDelivered: Boolean,
    @ColumnInfo(name = "delivery_date_timestamp") val deliveryDate: ZonedDateTime,
    @ColumnInfo(name = "error_message") val errorMessage: String
) : Serializable
