/*
 * Start or stop command that the UI posts through the view model's request streams.
 */
package hu.drareto.smsclient.viewmodels

enum class ServiceStateChangeRequest {
    START,
    STOP,
}
