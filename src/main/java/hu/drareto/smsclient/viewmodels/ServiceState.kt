/*
 * Running state of a service, held in the view model's serviceState and serviceStateHttp.
 */
package hu.drareto.smsclient.viewmodels

enum class ServiceState {
    STARTED,
    STOPPED;
}
