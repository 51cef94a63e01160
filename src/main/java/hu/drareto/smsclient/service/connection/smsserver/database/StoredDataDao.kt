package hu.drareto.smsclient.service.connection.smsserver.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StoredDataDao {
    /**
     * A row with the same primary key is overwritten instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(storedData: StoredData)

    /**
     * Returns the oldest rows first, ordered by id, and at most limit rows per call.
     */
    @Query("SELECT * from stored_data ORDER BY id ASC LIMIT :limit")
    fun getAll(limit: Int): MutableList<StoredData>

    @Delete
    fun delete(storedData: StoredData)
}
