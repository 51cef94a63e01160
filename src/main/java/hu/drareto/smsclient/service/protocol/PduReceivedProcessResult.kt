package hu.drareto.smsclient.service.protocol

/**
 * This Enum describes how the received PDU should be processed
 */
enum class PduReceivedProcessResult {
    /**
     * The protocol should do nothing, probably log the received data.
     */
    DoNothing,
    /**
     * The received data is a valid PDU of the protocol, so it can be handed over
     * to the layer of the protocol.
     */
    SendToLayerAbove,
    /**
     * The received data is an invalid PDU of the protocol, so the protocol should
     * handle it probably by disconnecting.
     */
    InvalidDataReceived
}
