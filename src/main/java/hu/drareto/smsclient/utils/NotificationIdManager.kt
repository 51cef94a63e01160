/*
 * Hands out notification ids. getNextFixedId counts up from Int.MIN_VALUE through a reserved block
 * of 100 ids, while getNextFreeId and getNextFreeIds count up from above that block, skip 0 and
 * persist the counter in shared preferences. The counter and the loaded flag live in the
 * companion, so all instances share them. The stored value is read once per process on first use
 * and written back after each allocation, all under one lock.
 */
package hu.drareto.smsclient.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class NotificationIdManager(private val context: Context) {
    private val pref: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * The instance methods only pass the preference file to the shared companion logic.
     */
    fun getNextFreeId(): Int = getNextFreeId(pref)

    fun getNextFreeIds(count: Int): List<Int> = getNextFreeIds(pref, count)

    companion object {
        private const val TAG: String = "OZ_NotificationIdManager"
        private const val PREF_NAME : String = "NotificationIdManager"
        private const val RESERVED_FIXED_ID_COUNT : Int = 100

        // Note: notification id should not be 0
        // Ids below this value are reserved for fixed notifications
        private const val MINIMUM_ID : Int = Int.MIN_VALUE + RESERVED_FIXED_ID_COUNT

        private const val PREF_KEY_NEXT_FREE_ID : String = "nextFreeId"

        private val lock = Any()
        // Once the value is loaded, the in-memory counter is the source of truth, and preferences
        // are only written to after that.
        private var loaded = false
        private var nextFreeId = 0

        private var nextFixedFreeId = Int.MIN_VALUE

        fun from(context: Context): NotificationIdManager = NotificationIdManager(context)

        private fun getNextFreeId(pref : SharedPreferences) : Int {
            synchronized(lock) {
                load(pref)
                val result = getNextFreeId()
                save(pref)
                return result
            }
        }

        private fun getNextFreeIds(pref : SharedPreferences, count: Int) : List<Int> {
            synchronized(lock) {
                load(pref)
                val result = mutableListOf<Int>()
                // The whole batch is allocated under the lock and saved once, so the ids are
                // consecutive except that 0 is skipped.
                for (i in 0..< count) {
                    result.add(getNextFreeId())
                }
                save(pref)
                return result
            }
        }

        private fun getNextFreeId(): Int {
            // restart from MINIMUM_ID when below it (initial value or after an Int overflow)
            if (nextFreeId < MINIMUM_ID)
                // The stored default of Int.MIN_VALUE, or a counter that wrapped past
                // Int.MAX_VALUE, ends up here, so regular ids start at Int.MIN_VALUE + 100.
                nextFreeId = MINIMUM_ID

            // 0 is not a valid notification id
            if (nextFreeId == 0)
                // For example, after -1 is handed out the counter is 0, so the next id returned is
                // 1.
                nextFreeId++

            val result = nextFreeId
            nextFreeId++
            return result
        }

        // not thread safe
        fun getNextFixedId(): Int {
            val result = nextFixedFreeId
            nextFixedFreeId++
            if (result >= MINIMUM_ID)
                Log.wtf(TAG, "The fixed notification ID count exceeds the fixed limit.")
            return result
        }

        private fun load(pref: SharedPreferences) {
            if (loaded) {
                return
            }
            loaded = true
            nextFreeId = pref.getInt(PREF_KEY_NEXT_FREE_ID, Int.MIN_VALUE)
        }

        private fun save(pref: SharedPreferences) {
            val edit = pref.edit()
            edit.putInt(PREF_KEY_NEXT_FREE_ID, nextFreeId)
            // apply writes asynchronously, and the in-memory counter stays authoritative within
            // the process.
            edit.apply()
        }
    }
}
