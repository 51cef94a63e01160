package hu.drareto.smsclient.service.connection.smsserver.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A PDU kept for later sending: type is the PDU class's simple name, data its JSON.
 */
@Entity(tableName = "stored_data")
class StoredData(val type: String, val data: String) {
    /**
     * 0 lets the database assign the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
