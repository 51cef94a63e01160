/*
 * Serializes connect and disconnect requests through one mutex, running them on a coroutine
 * context that getMyContext may supply. A call switches to that context, checks the state, takes
 * the lock and checks again. It then moves connectionState through its transitional value and
 * hands the real work to the subclass's performConnect or performDisconnect. Each change of
 * connectionState fires the matching event, so listeners see Connecting or Disconnecting before
 * the outcome. desiredConnectionState records what the caller last asked for, apart from the
 * actual state.
 */
package hu.drareto.smsclient.service.connection

import hu.drareto.smsclient.service.protocol.ConnectionState
import hu.drareto.smsclient.service.protocol.DesiredConnectionState
import hu.drareto.smsclient.utils.Event
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.log.OzSystemLogger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

abstract class Connection(val name: String) : DisposableHandle {
    abstract val logSource: OzLogSource
    /**
     * Nothing in this class assigns myContext, so unless getMyContext is overridden, withMyContext
     * runs actions in the caller's context and myScope is null.
     */
    private var myContext: CoroutineContext? = null

    var connectionState: ConnectionState =
        ConnectionState.Disconnected
        set(state) {
            // Setting the current state again returns here, so no log line and no duplicate event.
            if (field == state) {
                return
            }
            OzLog.v(logSource, "State: $field --> $state")
            // The field is stored before the event fires, so handlers that read connectionState or
            // isConnected see the new value.
            field = state
            when (state) {
                ConnectionState.Connecting -> onConnecting(this, Unit)
                ConnectionState.Connected -> onConnected(this, Unit)
                ConnectionState.Disconnecting -> onDisconnecting(this, Unit)
                ConnectionState.Disconnected -> onDisconnected(this, Unit)
            }
        }
    var desiredConnectionState: DesiredConnectionState =
        DesiredConnectionState.Disconnected
        private set

    val isConnected: Boolean
        get() = connectionState == ConnectionState.Connected

    val isConnecting: Boolean
        get() = connectionState == ConnectionState.Connecting

    val isConnectedOrConnecting: Boolean
        get() = isConnected || isConnecting

    val isDisconnected: Boolean
        get() = connectionState == ConnectionState.Disconnected

    val isDisconnecting: Boolean
        get() = connectionState == ConnectionState.Disconnecting

    val isDisconnectedOrDisconnecting: Boolean
        get() = isDisconnected || isDisconnecting

    val onConnecting = Event<Unit>()
    val onConnected = Event<Unit>()
    val onDisconnecting = Event<Unit>()
    val onDisconnected = Event<Unit>()

    /**
     * Held for the whole connect or disconnect sequence, so the two never interleave.
     */
    private val mutexConnectDisconnect = Mutex()

    suspend fun connect() {
        withMyContext {

            if (isConnectedOrConnecting) {
                return@withMyContext
            }

            mutexConnectDisconnect.withLock {

                // Repeated under the lock because another caller may have connected while this one
                // waited.
                if (isConnectedOrConnecting) {
                    return@withMyContext
                }

                desiredConnectionState =
                    DesiredConnectionState.Connected

                connectionState = ConnectionState.Connecting

                try {
                    // The returned value becomes the state, so performConnect can report
                    // Disconnected without throwing; a throwable sets Disconnected and is logged,
                    // not rethrown.
                    connectionState = performConnect()
                } catch (e: Throwable) {
                    connectionState = ConnectionState.Disconnected
                    val errorMessage = "Failed to connect connection $name. ${e.message}"
                    OzLog.wtf(logSource, errorMessage)
                }

            }

        }
    }

    suspend fun disconnect(reason: String) {
        // This form also sets desiredConnectionState to Disconnected.
        disconnect(reason, true)
    }

    suspend fun disconnect(
        reason: String,
        adjustDesiredState: Boolean
    ) {
        withMyContext {
            // Returns early only when both actual and desired states are Disconnected, so a call
            // still runs when the connection has dropped while Connected is still desired.
            if (isDisconnected && desiredConnectionState ==
                DesiredConnectionState.Disconnected
            ) {
                return@withMyContext
            }

            mutexConnectDisconnect.withLock {

                if (isDisconnected && desiredConnectionState ==
                    DesiredConnectionState.Disconnected
                ) {
                    return@withLock
                }

                // With false, desiredConnectionState keeps its value, so a Connected wish survives
                // this disconnect.
                if (adjustDesiredState) {
                    desiredConnectionState =
                        DesiredConnectionState.Disconnected
                }

                connectionState = ConnectionState.Disconnecting

                try {
                    performDisconnect(reason)
                } catch (e: Throwable) {
                    val errorMessage = "Failed to disconnect connection $name. ${e.message}"
                    OzLog.wtf(logSource, errorMessage)
                } finally {
                    // The state ends at Disconnected whether performDisconnect returns or throws.
                    connectionState = ConnectionState.Disconnected
                }
            }
        }
    }

    protected abstract suspend fun performConnect(): ConnectionState

    protected abstract suspend fun performDisconnect(reason: String)

    protected val myScope: CoroutineScope?
        get() {
            val context = getMyContext() ?: return null
            // Each read builds a new scope object around the same context.
            return CoroutineScope(context)
        }

    protected suspend fun <T> withMyContext(
        action: suspend () -> T
    ): T {
        val context = getMyContext()
        return if (context == null) {
            action()
        } else {
            withContext(context) { action() }
        }
    }

    protected open fun getMyContext(): CoroutineContext? {
        return myContext
    }

    fun scheduleExecuteWithMyContext(action: suspend () -> Unit) {
        // With no scope the action is logged and dropped; otherwise launch returns at once and the
        // action runs later.
        myScope.let {
            if (it == null) {
                OzLog.wtf(
                    logSource, "Failed to schedule execution of a function call."
                            + " No context to execute with. ${action}"
                )
                return
            }

            it.launch { action() }
        }

    }

    override fun dispose() {
        // dispose only unregisters log consumers for logSource and does not disconnect.
        OzSystemLogger.unregisterConsumers(logSource)
    }
}
