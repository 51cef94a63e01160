/*
 * The two connection states a caller can request: connected or disconnected.
 */
package hu.drareto.smsclient.service.protocol

enum class DesiredConnectionState {
    Connected,
    Disconnected
}
