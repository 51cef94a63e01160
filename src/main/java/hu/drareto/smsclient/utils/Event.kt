/*
 * Passes a sender and a value to the registered callbacks in the order they were added. One lock
 * guards adding, removing and dispatch, and callbacks run on the caller's thread while that lock
 * is held.
 */
package hu.drareto.smsclient.utils

import android.util.Log

/**
 * Simple event callback class.
 */
class Event<T> {
    /**
     * The linked set keeps insertion order, and adding the same lambda instance twice has no
     * effect.
     */
    private val observers = linkedSetOf<(Any, T) -> Unit>()

    operator fun plusAssign(observer: (Any, T) -> Unit) {
        synchronized(observers) {
            observers.add(observer)
        }
    }

    operator fun minusAssign(observer: (Any, T) -> Unit) {
        synchronized(observers) {
            observers.remove(observer)
        }
    }

    operator fun invoke(sender: Any, value: T) {
        synchronized(observers) {
            // The loop runs over a copy, so a callback can add or remove observers without
            // breaking it, because the lock is reentrant. A callback that throws is logged, and
            // the remaining callbacks still run.
            observers.toSet().forEach {
                try {
                    it(sender, value)
                }
                catch (e: Throwable) {
                    Log.wtf("OZ_EVENT", "Failed to execute observer function call.", e);
                }
            }
        }
    }

    fun raise(sender: Any, value: T, errorCallback: ((Throwable) -> Unit)) {
        synchronized(observers) {
            observers.toSet().forEach {
                try {
                    it(sender, value)
                }
                catch (e: Throwable) {
                    // If errorCallback itself throws, the exception escapes and the later
                    // observers are skipped.
                    errorCallback(e)
                }
            }
        }
    }
}
