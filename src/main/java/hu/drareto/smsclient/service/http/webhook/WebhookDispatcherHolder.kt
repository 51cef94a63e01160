package hu.drareto.smsclient.service.http.webhook

/**
 * The dispatcher of the running HTTP server; null while the server is not running.
 */
object WebhookDispatcherHolder {
    @Volatile
    var dispatcher: WebhookDispatcher? = null
}
