/*
 * Allows at most limit calls per wall-clock minute and starts the count again whenever the minute
 * changes; all reads and updates of the counter happen under a lock.
 */
package hu.drareto.smsclient.service.http.connection

class SmsRateLimiter {
    @Volatile
    private var counter = MinuteWindowCounter(System.currentTimeMillis() / 60_000, 0)

    fun checkAndIncrement(limit: Int): Boolean {
        val currentMinute = System.currentTimeMillis() / 60_000
        synchronized(this) {
            if (counter.minuteKey != currentMinute) {
                counter = MinuteWindowCounter(currentMinute, 0)
            }
            // With limit 2, the first two calls in a minute return true and later ones return
            // false; a limit of zero or less always refuses.
            return if (counter.count < limit) {
                counter = counter.copy(count = counter.count + 1)
                true
            } else {
                false
            }
        }
    }

    private data class MinuteWindowCounter(
        val minuteKey: Long,
        val count: Int
    )
}
