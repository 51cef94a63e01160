/*
 * Enum position ranks importance, which the system logger's level comparison relies on.
 */
package hu.drareto.smsclient.service.log

/**
 * Importance ascending order
 */
enum class OzLogLevel {
    Verbose,
    Debug,
    Info,
    Warn,
    Error,
    Fatal
}
