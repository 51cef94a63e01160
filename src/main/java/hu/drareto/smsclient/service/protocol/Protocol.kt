/*
 * Base class for one layer in a chain of protocol layers, each linked to at most one layer above
 * and one below. Connecting works bottom-up: a layer connects the layer below, then itself through
 * performConnect, then the layer above, and a layer whose performConnect returns Connecting pauses
 * the walk until its reportConnected resumes it upward. Disconnecting tears down the layer above
 * before the layer itself and the layer below after it. Outgoing data goes down through sendData
 * and performSendData, incoming data climbs through dataReceived and performDataReceived, and
 * submit and delivery events fire on a layer and then on each layer above. Separate mutexes
 * serialize connect, disconnect and send per layer, optionally on the layer's own coroutine
 * context.
 */
package hu.drareto.smsclient.service.protocol

import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.log.OzSystemLogger
import hu.drareto.smsclient.service.log.formatter.OzLogFormatter
import hu.drareto.smsclient.utils.Event
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The name appears in the log source tag and in toString, both as P[name].
 */
abstract class Protocol(
    private val name: String
) : DisposableHandle {
    /**
     * Both links change only through addLayerAbove, addLayerBelow or the protected setters, so the
     * add methods are what keep the two sides pointing at each other.
     */
    var layerAbove: Protocol? = null
        private set
    var layerBelow: Protocol? = null
        private set

    /**
     * When null, every step runs in the caller's context and scheduleExecuteWithMyContext refuses
     * to launch anything.
     */
    protected open val myContext: CoroutineContext? = null
    /**
     * When set on a layer that is not itself a ProtocolStack, connect and disconnect first take
     * the stack's mutex, so such calls from outside run one at a time across the whole stack.
     */
    var stack: ProtocolStack? = null

    /**
     * Changed only through setConnectionState, which raises the matching event after each real
     * change.
     */
    var connectionState = ConnectionState.Disconnected
        private set

    val onConnecting = Event<Unit>()
    val onConnected = Event<Unit>()
    val onDisconnecting = Event<Unit>()
    val onDisconnected = Event<Unit>()
    val onDataReceived = Event<PduTransferEventArgs>()
    val onSubmittingData = Event<PduTransferEventArgs>()
    val onSubmitSuccessful = Event<PduTransferEventArgs>()
    val onSubmitFailed = Event<PduTransferEventArgs>()
    val onDeliverySuccessful = Event<PduTransferEventArgs>()
    val onDeliveryFailed = Event<PduTransferEventArgs>()

    val isConnected: Boolean get() =
        connectionState == ConnectionState.Connected

    val isConnecting: Boolean get() =
        connectionState == ConnectionState.Connecting

    val isConnectedOrConnecting: Boolean get() =
        isConnected || isConnecting

    val isDisconnected: Boolean get() =
        connectionState == ConnectionState.Disconnected

    val isDisconnecting: Boolean get() =
        connectionState == ConnectionState.Disconnecting

    val isDisconnectedOrDisconnecting: Boolean get() =
        isDisconnected || isDisconnecting

    /**
     * A new scope is built on every read; if the context holds no Job, each read wraps it with a
     * fresh one.
     */
    protected val myScope: CoroutineScope? get() {
        val exec = myContext
        return if (exec == null) null else CoroutineScope(exec)
    }

    /**
     * The connect lock also guards continueConnect and performDataReceived, so received data is
     * not processed on this layer while one of its connect steps runs.
     */
    private val myMutexConnect = Mutex()
    private val myMutexDisconnect = Mutex()
    private val myMutexSend = Mutex()

    open val logSource = OzLogSource("P[$name]")
    open val logFormatter = OzLogFormatter()

    /**
     * Same-state calls return before logging, so setting Connecting twice raises onConnecting only
     * once.
     */
    protected fun setConnectionState(state: ConnectionState) {
        // No change.
        if (connectionState == state)
            return

        OzLog.v(logSource, "State: $connectionState --> $state")

        // The field is assigned before the event fires, so handlers reading isConnected and the
        // other flags see the new state.
        connectionState = state
        when (state) {
            ConnectionState.Connecting -> onConnecting(this, Unit)
            ConnectionState.Connected -> onConnected(this, Unit)
            ConnectionState.Disconnecting -> onDisconnecting(this, Unit)
            ConnectionState.Disconnected -> onDisconnected(this, Unit)
            else -> {}
        }
    }

    /**
     * A ProtocolStack connects without taking its own mutex; any other layer with a stack runs
     * doConnect under the stack's mutex, and one without a stack runs it directly. The result is
     * true while the chain is connected or still connecting.
     */
    open suspend fun connect(): Boolean {
        if (this is ProtocolStack)
            return doConnect()

        val protocolStack = this.stack
            ?: return doConnect()

        return protocolStack.mutex.withLock {
            doConnect()
        }
    }

    /**
     * Traced on a chain A below B below C, with connect called on B: B becomes Connecting,
     * connects A, A finds its layer above B already connecting and stops there, B runs
     * performConnect, then B connects C. So a connect on any layer brings up the whole chain.
     */
    private suspend fun doConnect(): Boolean {
        return withMyContextSync(myMutexConnect) {
            // Check current state.
            if (isConnectedOrConnecting)
                // This early true also ends the recursion when a neighbour reaches back into a
                // layer already in progress.
                return@withMyContextSync true

            setConnectionState(ConnectionState.Connecting)

            // Perform connect for layer below.
            if (!tryConnectLayerBelow()) {
                // A failed layer below disconnects this layer, and that disconnect also reaches
                // the layers above.
                doDisconnect("Failed to connect protocol layer below.")
                return@withMyContextSync false
            }

            // The layer below is still connecting: its reportConnected continues from here.
            if (layerBelow?.isConnecting == true)
                return@withMyContextSync true

            // Perform connect for me.
            if (!tryPerformConnect()) {
                doDisconnect("Failed to connect protocol layer.")
                return@withMyContextSync false
            }

            // Perform connect for layer above.
            if (!tryConnectLayerAbove())
                return@withMyContextSync false

            true
        }
    }

    /**
     * A Disconnected result from performConnect counts as failure; Connecting or Connected is
     * stored. Any exception is logged and turned into a disconnect, which takes the disconnect
     * lock and not the connect lock held here.
     */
    private suspend fun tryPerformConnect(): Boolean {
        try {
            val state = performConnect()
            if (state == ConnectionState.Disconnected) {
                doDisconnect("Connection state is still disconnected after perform connect.")
                return false
            }

            setConnectionState(state)
            return true
        } catch (e: Throwable) {
            OzLog.e(logSource, "Failed to connect protocol layer. ${e.message}")
            doDisconnect("Failed to connect protocol layer.")
            return false
        }
    }

    /**
     * Calls doConnect directly so the stack mutex taken by the outer connect is not taken again; a
     * kotlinx Mutex is not reentrant and a second lock would suspend.
     */
    private suspend fun tryConnectLayerBelow(): Boolean {
        // No layer below.
        val layerBelowValue = this.layerBelow
            ?: return true

        // Connection already started.
        if (layerBelowValue.isConnectedOrConnecting)
            return true

        // Connect by calling the internal function.
        return layerBelowValue.doConnect()
    }

    private suspend fun tryConnectLayerAbove(): Boolean {
        // No layer above.
        val layerAboveValue = this.layerAbove
            ?: return true

        // Connection already started.
        if (layerAboveValue.isConnectedOrConnecting)
            return true

        // Connect by calling the internal function.
        return layerAboveValue.doConnect()
    }

    /**
     * For a layer whose performConnect returned Connecting: marks it connected, then connects the
     * layers above that waited for it.
     */
    protected suspend fun reportConnected() {
        setConnectionState(ConnectionState.Connected)
        // continueConnect does work only on a layer that is still Connecting; if that layer then
        // reaches Connected at once, the walk goes on up, and one that returns Connecting again
        // waits for its own reportConnected.
        layerAbove?.continueConnect()
    }

    private suspend fun continueConnect() {
        withMyContextSync(myMutexConnect) {
            if (!isConnecting)
                return@withMyContextSync

            if (tryPerformConnect() && isConnected)
                layerAbove?.continueConnect()
        }
    }

    /**
     * Default: no handshake, the layer is connected at once.
     */
    protected open suspend fun performConnect(): ConnectionState {
        // The protocol does not require any action to be performed before sending data.
        return ConnectionState.Connected
    }

    /**
     * Locking mirrors connect: a ProtocolStack skips the stack mutex, a member layer takes it, a
     * layer without a stack takes none.
     */
    open suspend fun disconnect(reason: String) {
        if (this is ProtocolStack) {
            doDisconnect(reason)
            return
        }

        val protocolStack = this.stack
        if (protocolStack == null) {
            doDisconnect(reason)
            return
        }

        protocolStack.mutex.withLock {
            doDisconnect(reason)
        }
    }

    /**
     * Traced on A below B below C, with disconnect called on B: B becomes Disconnecting, C is
     * disconnected and stops at B because B is already Disconnecting, B runs performDisconnect and
     * becomes Disconnected, then A is disconnected and stops at B, now Disconnected. Setting
     * Disconnecting first is what stops the neighbours from calling back in.
     */
    private suspend fun doDisconnect(reason: String) {
        withMyContextSync(myMutexDisconnect) {
            // Check current state.
            if (isDisconnected)
                return@withMyContextSync

            setConnectionState(ConnectionState.Disconnecting)

            // Perform lazy disconnect for the layer above.
            tryDisconnectLayerAbove(reason)

            // Perform disconnect for me.
            tryPerformDisconnect(reason)

            setConnectionState(ConnectionState.Disconnected)

            // Perform lazy disconnect for the layer below.
            tryDisconnectLayerBelow(reason)
        }
    }

    /**
     * Errors are logged and swallowed, so the state still reaches Disconnected and the layer below
     * is still torn down.
     */
    private suspend fun tryPerformDisconnect(reason: String) {
        try {
            performDisconnect()

            OzLog.v(logSource, "Disconnected. $reason")
        } catch (e: Throwable) {
            OzLog.e(logSource, "Error occurred while disconnecting protocol layer. ${e.message}")
        }
    }

    private suspend fun tryDisconnectLayerAbove(reason: String) {
        // No layer above.
        val layerAboveValue = this.layerAbove
            ?: return

        // Connection already disconnected or disconnecting.
        if (layerAboveValue.isDisconnectedOrDisconnecting)
            return

        // Disconnect by calling the internal function.
        layerAboveValue.doDisconnect(reason)
    }

    private suspend fun tryDisconnectLayerBelow(reason: String) {
        // No layer below.
        val layerBelowValue = this.layerBelow
            ?: return

        // Connection already disconnected or disconnecting.
        if (layerBelowValue.isDisconnectedOrDisconnecting)
            return

        // Disconnect by calling the internal function.
        layerBelowValue.doDisconnect(reason)
    }

    @Throws(IOException::class)
    protected open suspend fun performDisconnect() {
        // The protocol does not require any action to be performed before disconnection.
    }

    suspend fun sendData(data: Any): ProcessResult {
        // Sends of this layer run one at a time under their own lock. A send holds it while the
        // layer below sends, and a disconnect of the layer below disconnects this layer first, so
        // under the disconnect lock the two would wait for each other.
        // Any exception, including a failed check, becomes a Rejected result plus a submit-failed
        // event, so nothing is thrown to the caller.
        return withMyContextSync(myMutexSend) {
            try {
                check(isConnected) { "The protocol is not connected." }
                check(isSupportedDataTypeFromAbove(data)) {
                    "The data type is not supported by this layer."
                }

                callOnSubmittingData(data)

                val result = performSendData(data)
                // Other results raise no submit event here. A layer with a layer above returns
                // the result to that layer, which raises its own event; raising it here as well
                // would repeat it on every layer above once per layer below.
                if (layerAbove == null) when (result.result) {
                    ProcessResult.Result.Successful ->
                        callOnSubmitSuccessful(data, result.transferIdOrErrorMessage)
                    ProcessResult.Result.Rejected ->
                        callOnSubmitFailed(data, result.transferIdOrErrorMessage)
                    else -> { }
                }

                return@withMyContextSync result
            } catch (t: Throwable) {
                // For example, a send while not connected returns Rejected with "Could not send
                // data. The protocol is not connected."
                val errorMessage = "Could not send data. ${t.message}"
                if (layerAbove == null)
                    callOnSubmitFailed(data, errorMessage)

                return@withMyContextSync ProcessResult.rejected(errorMessage)
            }
        }
    }

    /**
     * Default: pass the data straight down; a layer that transforms or transmits data overrides
     * this.
     */
    protected open suspend fun performSendData(data: Any): ProcessResult {
        return sendDataToLayerBelow(data)
    }

    /**
     * Every problem becomes a Rejected result instead of an exception. The self-check matters
     * because calling this layer's sendData again while its send lock is held would suspend for
     * good.
     */
    protected open suspend fun sendDataToLayerBelow(data: Any): ProcessResult {
        // No protocol below to send the message to.
        val layerBelowValue = this.layerBelow
        if (layerBelowValue == null) {
            return ProcessResult.rejected("No protocol layer below the current one.")
        }

        // Do not call this protocol layer again.
        if (layerBelowValue == this) {
            return ProcessResult.rejected("The protocol layer below points back to me.")
        }

        // The protocol below is not connected.
        if (!layerBelowValue.isConnected) {
            return ProcessResult.rejected("The protocol layer below is not connected.")
        }

        // Log pass through.
        OzLog.d(logSource) {
            "<- ${logFormatter.format(data)}"
        }

        // Send PDU through all protocols.
        return layerBelowValue.sendData(data)
    }

    /**
     * Invoked by the layer below from its dataReceived. Results other than SendToLayerAbove and
     * InvalidDataReceived end the data at this layer without a log. Exceptions are logged here and
     * not rethrown, so they never reach the layer below.
     */
    private suspend fun performDataReceived(data: Any) {
        withMyContextSync(myMutexConnect) {
            try {
                // A layer still connecting takes data too: the login answer arrives then.
                check(isConnectedOrConnecting) { "The protocol is not connected." }
                check(isSupportedDataTypeFromBelow(data)) {
                    "The data type is not supported by this layer."
                }

                val result = processDataReceivedFromLayerBelow(data)
                when (result) {
                    PduReceivedProcessResult.SendToLayerAbove ->
                        dataReceived(data)
                    PduReceivedProcessResult.InvalidDataReceived ->
                        OzLog.e(logSource, "Invalid data received.")
                    else -> {}
                }
            } catch (t: Throwable) {
                OzLog.wtf(logSource, "Failed to accept received data. ${t.message}")
            }
        }
    }

    /**
     * The event fires on this layer before the data moves up, so each layer the data passes raises
     * its own event, lowest first.
     */
    open suspend fun dataReceived(pdu: Any) {
        OzLog.d(logSource) {
            "-> ${logFormatter.format(pdu)}"
        }

        callOnDataReceived(pdu)
        layerAbove?.performDataReceived(pdu)
    }

    /**
     * Default: accept the data and pass it up unchanged.
     */
    protected open suspend fun processDataReceivedFromLayerBelow(data: Any):
            PduReceivedProcessResult {
        // Let the message go to the next layer.
        return PduReceivedProcessResult.SendToLayerAbove
    }

    /**
     * Each event helper hands raise a lambda that logs any error raise reports to it.
     */
    protected fun callOnDataReceived(pdu: Any) {
        val eventArgs = PduTransferEventArgs(
            pdu = pdu,
            protocol = this
        )

        onDataReceived.raise(this, eventArgs) {
            OzLog.wtf(logSource, "Error while calling data received event. ${it.message}")
        }
    }

    protected fun callOnSubmittingData(pdu: Any) {
        val eventArgs = PduTransferEventArgs(
            pdu = pdu,
            protocol = this
        )

        onSubmittingData.raise(this, eventArgs) {
            OzLog.wtf(logSource, "Error while calling submitting data event. ${it.message}")
        }
    }

    /**
     * After this layer's event, the same call repeats on each layer above, so a listener on the
     * top layer also hears events started lower down.
     */
    protected open fun callOnSubmitSuccessful(pdu: Any, transferReferenceId: String) {
        val eventArgs = PduTransferEventArgs(
            pdu = pdu,
            protocol = this,
            transferMessageId = transferReferenceId
        )

        onSubmitSuccessful.raise(this, eventArgs) {
            OzLog.wtf(logSource, "Error while calling submit successful event. ${it.message}")
        }

        layerAbove?.callOnSubmitSuccessful(pdu, transferReferenceId)
    }

    protected open fun callOnSubmitFailed(pdu: Any, errorMessage: String) {
        val eventArgs = PduTransferEventArgs(
            pdu = pdu,
            protocol = this,
            transferMessage = errorMessage
        )

        onSubmitFailed.raise(this, eventArgs) {
            OzLog.wtf(logSource, "Error while calling submit failed event. ${it.message}")
        }

        layerAbove?.callOnSubmitFailed(pdu, errorMessage)
    }

    /**
     * Delivery events climb the chain the same way as submit events.
     */
    protected open fun callOnDeliverySuccessful(pdu: Any) {
        val eventArgs = PduTransferEventArgs(
            pdu = pdu,
            protocol = this
        )

        onDeliverySuccessful.raise(this, eventArgs) {
            OzLog.wtf(logSource, "Error while calling delivery successful event. ${it.message}")
        }

        layerAbove?.callOnDeliverySuccessful(pdu)
    }

    protected open fun callOnDeliveryFailed(pdu: Any, errorMessage: String) {
        val eventArgs = PduTransferEventArgs(
            pdu = pdu,
            protocol = this,
            transferMessage = errorMessage
        )

        onDeliveryFailed.raise(this, eventArgs) {
            OzLog.wtf(logSource, "Error while calling delivery failed event. ${it.message}")
        }

        layerAbove?.callOnDeliveryFailed(pdu, errorMessage)
    }

    /**
     * These setters set only this side's link; the add methods call them on the other layer, so no
     * call loops back.
     */
    protected open fun setLayerAbove(protocol: Protocol) {
        layerAbove = protocol
    }

    protected open fun setLayerBelow(protocol: Protocol) {
        layerBelow = protocol
    }

    /**
     * Sets both links; whatever layer either side pointed to before is not told of the change.
     */
    open fun addLayerAbove(protocol: Protocol) {
        this.layerAbove = protocol
        protocol.setLayerBelow(this)
    }

    open fun addLayerBelow(protocol: Protocol) {
        this.layerBelow = protocol
        protocol.setLayerAbove(this)
    }

    /**
     * With no context the action runs inline in the caller's context.
     */
    protected suspend fun <T> withMyContext(action: suspend () -> T): T {
        val context = myContext
        return if (context != null) {
            withContext(context) {
                action()
            }
        } else {
            action()
        }
    }

    /**
     * The context switch happens before the lock is taken, so waiting for the lock happens on the
     * layer's own context.
     */
    private suspend fun <T> withMyContextSync(mutex: Mutex, action: suspend () -> T): T {
        return withMyContext {
            mutex.withLock {
                action()
            }
        }
    }

    /**
     * Launches without waiting and returns nothing to await; with no context the action is logged
     * and dropped.
     */
    protected fun scheduleExecuteWithMyContext(action: suspend () -> Unit) {
        val scope = myScope
        if (scope == null) {
            OzLog.wtf(
                logSource,
                "Failed to schedule execution of a function call." +
                        " No context to execute with. $action"
            )
            return
        }

        scope.launch { action() }
    }

    override fun toString(): String {
        return "P[$name]"
    }

    /**
     * Only the log registrations are released; the connection state is left as it is.
     */
    override fun dispose() {
        OzSystemLogger.removeReference(logSource)
        OzSystemLogger.unregisterConsumers(logSource)
    }

    /**
     * Default accepts everything; a false here makes sendData reject the data through its check.
     */
    open fun isSupportedDataTypeFromAbove(data: Any): Boolean {
        return true
    }

    open fun isSupportedDataTypeFromBelow(data: Any): Boolean {
        return true
    }
}
