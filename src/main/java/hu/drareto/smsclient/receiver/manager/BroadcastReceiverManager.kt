/*
 * Routes data forwarded from broadcast receivers to handlers registered under a name. The map is
 * shared process-wide through the companion and guarded by locking on the map itself.
 * handleMessage reads the name and data from the message bundle and calls the matching handler.
 */
package hu.drareto.smsclient.receiver.manager

import android.os.Message

class BroadcastReceiverManager {
    companion object {
        /**
         * Keyed by receiver name, with at most one handler per name.
         */
        private val handlers: LinkedHashMap<String, (Any) -> Unit> = LinkedHashMap()

        fun registerHandler(name: String, handler: (Any) -> Unit)
        {
            synchronized(handlers) {
                // A second registration under the same name throws, so a handler must be
                // unregistered before a new one can take the name. Unregistering an unknown name
                // does nothing.
                if (handlers.containsKey(name)) {
                    throw IllegalStateException("A handler is already registered with name $name.")
                }
                handlers[name] = handler
            }
        }

        fun unregisterHandler(name: String)
        {
            synchronized(handlers) {
                handlers.remove(name)
            }
        }

        fun handleMessage(msg: Message) {
            try {
                // Every error is swallowed here: a missing name, missing data, no handler, or an
                // exception thrown by the handler itself. Such messages are simply dropped.
                doHandleMessage(msg)
            } catch (ex: Throwable) {
                // ignore
            }
        }

        private fun doHandleMessage(msg: Message) {
            val name = msg.data.getString(StaticBroadcastReceiver.ARG_NAME) ?: throw IllegalStateException("Message data does not contain a name.")
            val data = msg.data.getSerializable(StaticBroadcastReceiver.ARG_DATA) ?: throw IllegalStateException("Message data does not contain a data.")
            // Only the lookup holds the lock, so the handler runs unlocked and does not hold up
            // registration from other threads.
            val handler = synchronized(handlers) { handlers[name] } ?: throw IllegalStateException("Message received with name $name but no handler registered for it.")
            handler(data)
        }
    }
}
