package io.modelcontextprotocol.kotlin.sdk.shared

import io.github.oshai.kotlinlogging.KLogger
import io.modelcontextprotocol.kotlin.sdk.types.JSONRPCMessage
import io.modelcontextprotocol.kotlin.sdk.types.McpException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

/**
 * A reference implementation of a lifecycle-aware client-side transport for the Model Context Protocol (MCP).
 *
 * This class extends [AbstractTransport] to provide client-side functionality with:
 * - Thread-safe state management using atomic operations
 * - Proper lifecycle management with guaranteed state transitions
 * - Error handling and recovery mechanisms
 * - Resource cleanup during shutdown
 *
 * ## Lifecycle
 *
 * The transport follows a well-defined lifecycle using the client-specific [ClientTransportState]:
 * - **New**: Initial state, transport is created but not yet started
 * - **Initializing**: Transport is in the process of starting
 * - **Operational**: Transport is ready to send and receive messages
 * - **ShuttingDown**: Transport is in the process of closing
 * - **Stopped**: Transport has been closed
 * - **InitializationFailed**: Initialization failed with an error
 * - **ShutdownFailed**: Shutdown failed with an error
 *
 * ## Thread Safety
 *
 * All state transitions are performed atomically using [compareAndExchange] to prevent race conditions.
 * Subclasses should override [performSend], [initialize], and [closeResources] methods to implement
 * specific transport mechanisms.
 *
 * ## Error Handling
 *
 * The class provides comprehensive error handling:
 * - Initialization errors transition to the failed state and clean up resources
 * - Send errors do not affect the transport state but are propagated
 * - Shutdown errors are logged and handled gracefully
 * - Send errors are reported to the registered error callback
 *
 * ## State Validation
 *
 * The client transport enforces that sending can only occur when in the [ClientTransportState.Operational] state.
 * Attempting to send while not operational will throw an [McpException].
 *
 * @see AbstractTransport
 * @see ClientTransportState
 * @see Transport
 */
@Suppress("TooManyFunctions")
public abstract class AbstractClientTransport : AbstractTransport() {
    @Suppress("LoggerInitialization")
    protected abstract val logger: KLogger

    /**
     * Holds the single source of truth for the lifecycle; every change goes through this reference
     * so concurrent start, send and close see one consistent value.
     */
    private val _state = AtomicReference(ClientTransportState.New)

    /**
     * Current lifecycle state of the transport.
     *
     * This property provides atomic access to the transport's current client-side state.
     * The state can be used to determine if the transport is ready for communication
     * or if it has encountered an error.
     *
     * @see ClientTransportState
     */
    protected val state: ClientTransportState
        get() = _state.get()

    /**
     * Unconditionally sets the transport state to the given value.
     *
     * This function should only be used in exceptional circumstances when normal
     * state transition validation must be bypassed. Prefer [stateTransition] in most cases.
     *
     * @param new The target state to set.
     */
    protected fun updateState(new: ClientTransportState) {
        // Skips the transition table and the expected-state check, so it can overwrite a
        // transition made concurrently by another caller.
        _state.set(new)
    }

    /**
     * Performs an atomic, validated state transition.
     *
     * Transitions are validated against [ClientTransportState.VALID_TRANSITIONS].
     * If the transition is not valid, an [IllegalArgumentException] is thrown.
     * The transition is performed atomically using [compareAndExchange] to ensure
     * thread safety.
     *
     * @param from The expected current state.
     * @param to The desired new state.
     * @throws IllegalArgumentException if the transition is not allowed by [ClientTransportState.VALID_TRANSITIONS].
     * @throws IllegalStateException if the internal state does not match [from] at the time of compare-exchange
     * (concurrent modification).
     */
    protected fun stateTransition(from: ClientTransportState, to: ClientTransportState) {
        // The allowed-target lookup runs before the exchange, so an invalid pair throws without
        // touching the state; getValue throws if from has no entry in the map.
        require(to in ClientTransportState.VALID_TRANSITIONS.getValue(from)) { "Invalid transition: $from → $to" }
        // compareAndExchange returns the value actually found, so a concurrent change makes curr
        // differ from from and the check below fails instead of silently overwriting the newer
        // state.
        val curr = _state.compareAndExchange(from, to)
        check(curr == from) {
            "Can't change state: expected transport state $from, but found $curr."
        }
    }

    /**
     * Checks that the current state matches the expected state.
     *
     * This function validates that the transport is in the expected state before
     * performing operations that require a specific state. Throws an exception if the states don't match.
     *
     * @param expected The expected transport state
     * @param lazyMessage Lambda that provides the error message for the exception
     * @throws IllegalStateException if the current state doesn't match the expected state
     */
    protected fun checkState(
        expected: ClientTransportState,
        lazyMessage: (ClientTransportState) -> Any = { "Expected transport state $expected, but found $it" },
    ) = check(state == expected) { lazyMessage(state) }

    /**
     * Starts the transport and transitions it to the operational state.
     *
     * This function performs the following steps:
     * 1. Validates the transport is in the [ClientTransportState.New] state
     * 2. Transitions to [ClientTransportState.Initializing]
     * 3. Calls the implementation-specific [initialize] method
     * 4. Transitions to [ClientTransportState.Operational] on success
     * 5. Transitions to [ClientTransportState.InitializationFailed] on failure and cleans up resources
     *
     * @throws IllegalStateException if the transport is not in the NEW state
     * @throws Exception if initialization fails
     * @see initialize
     * @see ClientTransportState
     */
    override suspend fun start() {
        // Throws if the transport is not New, so start can succeed only once; a second or
        // concurrent call fails before initialize runs.
        stateTransition(ClientTransportState.New, ClientTransportState.Initializing)
        try {
            initialize()
            stateTransition(ClientTransportState.Initializing, ClientTransportState.Operational)
        } catch (e: Exception) {
            // Set unconditionally instead of through stateTransition: the failure may have come
            // from the Initializing → Operational transition itself, so the current state cannot
            // be assumed to be Initializing here.
            _state.set(ClientTransportState.InitializationFailed)
            // Resources are released before the error is rethrown, so a failed start leaves
            // nothing open; an exception thrown here replaces the original one.
            closeResources()
            throw e
        }
    }

    /**
     * Sends a JSON-RPC message through the transport.
     *
     * This function validates that the transport is in the [ClientTransportState.Operational] state
     * before sending. If the transport is not operational, an [McpException] is thrown with
     * an appropriate error code.
     *
     * The function ensures cancellation exceptions are not wrapped and are properly propagated,
     * while other exceptions are caught, passed to the error callback, and wrapped in McpException.
     *
     * @param message The JSON-RPC message to send
     * @param options Optional transport-specific options for sending
     * @throws McpException if the transport is not operational or if sending fails
     * @see performSend
     * @see ClientTransportState.Operational
     */
    override suspend fun send(message: JSONRPCMessage, options: TransportSendOptions?) {
        // The state is read once; a concurrent close can still change it while performSend is
        // running, so implementations must cope with being closed during a send.
        if (state == ClientTransportState.Operational) {
            try {
                performSend(message, options)
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                // The error callback sees every non-cancellation send failure, including
                // McpException instances that are rethrown unchanged below.
                _onError.invoke(e)
                // McpException errors already carry their own code and are passed through
                // unchanged; any other failure is wrapped with code -32603.
                if (e is McpException) throw e
                // JSON-RPC internal error
                throw McpException(
                    -32603,
                    "Error while sending message: ${e.message}",
                    cause = e,
                )
            }
        } else {
            // Sending in any state other than Operational, including New, Initializing and every
            // terminal state, fails here without calling performSend.
            throw McpException(-32000, "Transport is not ready")
        }
    }

    /**
     * Performs the actual sending of a JSON-RPC message.
     *
     * This method should be implemented by subclasses to provide transport-specific sending logic.
     * It is called only when the transport is in the [ClientTransportState.Operational] state.
     *
     * Implementations should handle:
     * - Message serialization if needed
     * - Network transmission or inter-process communication
     * - Any transport-specific error handling
     *
     * @param message The JSON-RPC message to send
     * @param options Optional transport-specific options for sending
     * @throws McpException if sending fails
     * @see send
     */
    protected abstract suspend fun performSend(message: JSONRPCMessage, options: TransportSendOptions? = null)

    /**
     * Closes the transport and releases all associated resources.
     *
     * This method can be called from any state and will handle cleanup appropriately:
     * - If the transport is operational, it transitions to shutting down
     *   and calls [closeResources]
     * - If the transport is new, it transitions directly to stopped
     * - In any other state, it does nothing
     *
     * @see closeResources
     * @see ClientTransportState
     */
    override suspend fun close() {
        // Stays false unless this call moved the state from Operational to ShuttingDown, so only
        // that caller performs the cleanup below.
        var shouldClose = false
        when (state) {
            ClientTransportState.Operational -> {
                // This transition is the only way into the closing path; if another caller moved
                // the state first, it throws and this call never runs closeResources, so resources
                // are released at most once per transport.
                stateTransition(ClientTransportState.Operational, ClientTransportState.ShuttingDown)
                shouldClose = true
            }

            ClientTransportState.New -> {
                // A transport that was never started has nothing to release, so it goes straight
                // to Stopped and the on-close callback is not invoked.
                stateTransition(ClientTransportState.New, ClientTransportState.Stopped)
            }

            // Closing while starting, while another close is running, or after a terminal state is
            // a no-op, which makes repeated close calls harmless.
            ClientTransportState.Stopped,
            ClientTransportState.InitializationFailed,
            ClientTransportState.Initializing,
            ClientTransportState.ShuttingDown,
            ClientTransportState.ShutdownFailed,
            -> {}
        }
        if (!shouldClose) return

        try {
            closeResources()
            stateTransition(ClientTransportState.ShuttingDown, ClientTransportState.Stopped)
        } catch (e: CancellationException) {
            // Cancellation still marks the shutdown as failed before propagating, so the state
            // never stays in ShuttingDown.
            stateTransition(ClientTransportState.ShuttingDown, ClientTransportState.ShutdownFailed)
            throw e
        } catch (e: Exception) {
            // Non-cancellation failures are logged and not rethrown, so close completes normally
            // with the state at ShutdownFailed.
            logger.error(e) { "Error during transport shutdown" }
            stateTransition(ClientTransportState.ShuttingDown, ClientTransportState.ShutdownFailed)
        } finally {
            // Runs after every attempt to release resources, whether it succeeded, failed or was
            // cancelled, but only on the Operational path.
            invokeOnCloseCallback()
        }
    }

    /**
     * Initializes the transport with the specific implementation.
     *
     * This method should be implemented by subclasses to establish connections,
     * start background processes, or perform any necessary setup operations.
     *
     * The method is called after the transition from [ClientTransportState.New] to [ClientTransportState.Initializing].
     * If this method completes successfully, the transport will transition to [ClientTransportState.Operational].
     * If it throws an exception, the transport will transition to [ClientTransportState.InitializationFailed]
     * and [closeResources] will be called for cleanup.
     *
     * @throws Exception if initialization fails
     * @see start
     */
    protected abstract suspend fun initialize()

    /**
     * Closes client-specific resources and performs cleanup operations.
     *
     * This method should be implemented by subclasses to clean up any resources
     * allocated during initialization or operation, such as:
     * - Closing connections or streams
     * - Stopping background tasks
     * - Releasing file handles or other system resources
     * - Clearing internal state
     *
     * The method is called when closing an operational transport, and when initialization fails.
     *
     * If this method throws an exception during close, the transport will transition to
     * [ClientTransportState.ShutdownFailed] and the error will be logged.
     *
     * @see close
     */
    protected abstract suspend fun closeResources()
}
