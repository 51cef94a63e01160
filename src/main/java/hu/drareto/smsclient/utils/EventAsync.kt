/*
 * Keeps a set of suspend observers behind a coroutine mutex and calls each one with a sender and
 * value when fired. Adding and removing block the calling thread, and firing holds the lock
 * through every call, so registrations wait for a running dispatch to finish.
 */
package hu.drareto.smsclient.utils

import android.util.Log
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventAsync<T> {
    private val mutex = Mutex()
    /**
     * A set, so adding the same function instance twice keeps one entry.
     */
    private val observers: MutableSet<suspend (Any?, T) -> Unit> = mutableSetOf()

    operator fun plusAssign(observer: suspend (Any?, T) -> Unit) {
        runBlocking {
            mutex.withLock {
                observers.add(observer)
            }
        }
    }

    operator fun minusAssign(observer: suspend (Any?, T) -> Unit) {
        runBlocking {
            mutex.withLock {
                observers.remove(observer)
            }
        }
    }

    suspend operator fun invoke(sender: Any?, value: T) {
        mutex.withLock {
            // Iterates a copy; an observer's exception is logged and later observers still run.
            observers.toSet().forEach {
                try {
                    it(sender, value)
                } catch (cause: Throwable) {
                    Log.wtf("OZ_EVENT_ASYNC", "Failed to execute observer function call.", cause)
                }
            }
        }
    }

    suspend fun raise(sender: Any?, value: T, errorCallback: (Throwable) -> Unit) {
        mutex.withLock {
            // Same dispatch as invoke, but each failure goes to errorCallback instead.
            observers.toSet().forEach { observer ->
                try {
                    observer(sender, value)
                } catch (cause: Throwable) {
                    errorCallback(cause)
                }
            }
        }
    }

}
