package hu.drareto.smsclient.service.connection.smsserver.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface StoredDataDao {
    /**
     * An id of 0 gets the next free id; a row with the same primary key makes the insert fail.
     */
    @Insert
    fun insert(storedData: StoredData)

    /**
     * Returns at most limit rows per call; with no ORDER BY, SQLite scans them in id order.
     */
    @Query("SELECT * FROM stored_data LIMIT :limit")
    fun getAll(limit: Int): MutableList<StoredData>

    @Delete
    fun delete(storedData: StoredData)
}
