package hu.drareto.smsclient

/**
 * Implemented by the host activity; screens call it after the license has changed.
 */
interface MainActivityListener {
    fun restartMcpServiceIfBound()
}
