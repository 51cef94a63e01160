/*
 * Stacks protocol layers so the whole stack acts as a single Protocol: connect, disconnect and
 * send are passed to the top layer, while events raised by the layers are re-raised as the stack's
 * own. Each push unhooks the data-transfer and connecting/connected handlers from the previous
 * top, links it to the new layer through addLayerAbove, and hooks the new layer instead.
 * Disconnecting/disconnected handlers are hooked only on the bottom layer. Layers must therefore
 * be pushed bottom first, and dispose unhooks and disposes every layer before the base cleanup
 * runs.
 */
package hu.drareto.smsclient.service.protocol

import hu.drareto.smsclient.service.log.OzSystemLogger
import kotlinx.coroutines.sync.Mutex

/**
 * Implements a basic set of methods and some assistance to handle protocol stacks over standard protocols.
 */
class ProtocolStack : Protocol("Stack") {
    /**
     * Ordered bottom to top: index 0 is the first pushed layer, and the last element is the
     * current top.
     */
    private val transportLayers = mutableListOf<Protocol>()
    val mutex = Mutex()

    val layerTop: Protocol?
        get() = transportLayers.lastOrNull()

    val layerBottom: Protocol?
        get() = transportLayers.firstOrNull()

    /**
     * Adds a new protocol over the current stack as new top layer.
     */
    fun push(protocol: Protocol) {
        // Runs before the new layer is added, so layerTop is still the previous top here.
        // Afterwards, only the newest layer's data and connecting/connected events reach this
        // stack's handlers.
        layerTop?.run {
            wireDownDataTransferEvents(this)
            wireDownConnectionEvents(this)
            addLayerAbove(protocol)
        }

        // True only on the first push, because the list is still empty. The bottom layer therefore
        // stays the single source of disconnect events for the stack's lifetime.
        if (layerBottom == null) {
            wireUpDisconnectionEvents(protocol)
        }

        OzSystemLogger.setReference(protocol.logSource, logSource)
        wireUpConnectionEvents(protocol)
        wireUpDataTransferEvents(protocol)
        // Added only after the wiring, because the calls above rely on layerTop and layerBottom
        // still describing the stack as it was before this push.
        transportLayers.add(protocol)
        protocol.stack = this
    }

    override suspend fun performConnect(): ConnectionState {
        val layerTop = layerTop

        // An empty stack reports Disconnected without raising an error or changing any layer.
        if (layerTop == null) {
            // Can't connect, since there is no layer on the stack.
            return ConnectionState.Disconnected
        }

        layerTop.connect()
        // The state is read from the top layer after its connect returns, so a failed top connect
        // is reported as whatever state that layer was left in.
        return layerTop.connectionState
    }

    override suspend fun performDisconnect() {
        layerTop?.disconnect("Disconnect requested by $this.")
    }

    override suspend fun performSendData(data: Any): ProcessResult {
        val layerTop = layerTop

        if (layerTop == null) {
            // Can't send, since there is no layer on the stack.
            return ProcessResult.rejected("The protocol stack does not contain any protocol.")
        }

        return layerTop.sendData(data)
    }

    /**
     * Data from above enters at the top layer, so the top decides whether it is supported; with no
     * layers, the base rule applies.
     */
    override fun isSupportedDataTypeFromAbove(data: Any): Boolean {
        return if (transportLayers.isEmpty()) {
            super.isSupportedDataTypeFromAbove(data)
        } else {
            transportLayers.last().isSupportedDataTypeFromAbove(data)
        }
    }

    /**
     * Data from below enters at the bottom layer, so the bottom layer's rule is used here.
     */
    override fun isSupportedDataTypeFromBelow(data: Any): Boolean {
        return if (transportLayers.isEmpty()) {
            super.isSupportedDataTypeFromBelow(data)
        } else {
            transportLayers.first().isSupportedDataTypeFromBelow(data)
        }
    }

    private fun wireUpDataTransferEvents(p: Protocol) {
        p.onDataReceived += ::protocolOnDataReceived
        p.onSubmittingData += ::protocolOnSubmittingData
        p.onSubmitSuccessful += ::protocolOnSubmitSuccessful
        p.onSubmitFailed += ::protocolOnSubmitFailed
        p.onDeliverySuccessful += ::protocolOnDeliverySuccessful
        p.onDeliveryFailed += ::protocolOnDeliveryFailed
    }

    private fun wireDownDataTransferEvents(p: Protocol) {
        p.onDataReceived -= ::protocolOnDataReceived
        p.onSubmittingData -= ::protocolOnSubmittingData
        p.onSubmitSuccessful -= ::protocolOnSubmitSuccessful
        p.onSubmitFailed -= ::protocolOnSubmitFailed
        p.onDeliverySuccessful -= ::protocolOnDeliverySuccessful
        p.onDeliveryFailed -= ::protocolOnDeliveryFailed
    }

    private fun protocolOnDataReceived(sender: Any, args: PduTransferEventArgs) = callOnDataReceived(args.pdu)

    private fun protocolOnSubmittingData(sender: Any, args: PduTransferEventArgs) =
        callOnSubmittingData(args.pdu)

    /**
     * Assumes every successful-submit event carries a message id; a null id throws
     * NullPointerException inside the event dispatch.
     */
    private fun protocolOnSubmitSuccessful(sender: Any, args: PduTransferEventArgs) =
        callOnSubmitSuccessful(args.pdu, args.transferMessageId!!)

    /**
     * The failed-submit and failed-delivery handlers likewise require transferMessage to be
     * non-null.
     */
    private fun protocolOnSubmitFailed(sender: Any, args: PduTransferEventArgs) =
        callOnSubmitFailed(args.pdu, args.transferMessage!!)

    private fun protocolOnDeliverySuccessful(sender: Any, args: PduTransferEventArgs) =
        callOnDeliverySuccessful(args.pdu)

    private fun protocolOnDeliveryFailed(sender: Any, args: PduTransferEventArgs) =
        callOnDeliveryFailed(args.pdu, args.transferMessage!!)

    private fun wireUpConnectionEvents(p: Protocol) {
        p.onConnecting += ::protocolOnConnecting
        p.onConnected += ::protocolOnConnected
    }

    private fun wireUpDisconnectionEvents(p: Protocol) {
        p.onDisconnecting += ::protocolOnDisconnecting
        p.onDisconnected += ::protocolOnDisconnected
    }

    private fun wireDownConnectionEvents(p: Protocol) {
        p.onConnecting -= ::protocolOnConnecting
        p.onConnected -= ::protocolOnConnected
    }

    private fun wireDownDisconnectionEvents(p: Protocol) {
        p.onDisconnecting -= ::protocolOnDisconnecting
        p.onDisconnected -= ::protocolOnDisconnected
    }

    /**
     * These four handlers only copy the layer's connection phase onto the stack's own state, so
     * listeners of the stack see the same phase changes as the layer.
     */
    private fun protocolOnConnecting(sender: Any, event: Unit) {
        setConnectionState(ConnectionState.Connecting)
    }

    private fun protocolOnConnected(sender: Any, event: Unit) {
        setConnectionState(ConnectionState.Connected)
    }

    private fun protocolOnDisconnecting(sender: Any, event: Unit) {
        setConnectionState(ConnectionState.Disconnecting)
    }

    private fun protocolOnDisconnected(sender: Any, event: Unit) {
        setConnectionState(ConnectionState.Disconnected)
    }

    override fun dispose() {
        // Walks the layers bottom to top, removing all three handler groups from each layer before
        // disposing it and dropping its logging reference.
        for (protocol in transportLayers) {
            wireDownDataTransferEvents(protocol)
            wireDownConnectionEvents(protocol)
            wireDownDisconnectionEvents(protocol)
            protocol.dispose()
            OzSystemLogger.removeReference(protocol.logSource)
        }

        super.dispose()
    }
}
