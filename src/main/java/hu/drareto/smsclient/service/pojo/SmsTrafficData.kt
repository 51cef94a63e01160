/*
 * Per-slot counts of sent, failed and received SMS, carried through a Bundle as one Serializable;
 * fromBundle gives null when the entry is missing or of another type.
 */
package hu.drareto.smsclient.service.pojo

import android.os.Bundle
import java.io.Serializable

data class SmsTrafficData(
    val simSlotIndex: Int,
    val smsSentCount: Int,
    val smsSendFailedCount: Int,
    val smsReceivedCount: Int
) : Serializable {
    companion object {
        private const val ARG_ITEM_DATA = "sms_traffic_data"

        fun fromBundle(data: Bundle) = data.getSerializable(ARG_ITEM_DATA) as? SmsTrafficData
    }

    fun toBundle(): Bundle {
        return Bundle().apply {
            putSerializable(ARG_ITEM_DATA, this@SmsTrafficData)
        }
    }
}
