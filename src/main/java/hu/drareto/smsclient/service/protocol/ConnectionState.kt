/*
 * Lists the four phases a protocol connection moves through.
 */
package hu.drareto.smsclient.service.protocol

enum class ConnectionState {
    Connecting,
    Connected,
    Disconnecting,
    Disconnected
}
