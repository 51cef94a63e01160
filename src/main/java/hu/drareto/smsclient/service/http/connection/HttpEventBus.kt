package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.pojo.ApiWebhook
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Carries live events to the SSE clients. No replay: a client gets the snapshot first, then only
 * what is published while it is connected.
 */
class HttpEventBus {
    private val _events = MutableSharedFlow<HttpEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<HttpEvent> = _events

    fun publish(event: HttpEvent) {
        _events.tryEmit(event)
    }

    fun publishWebhookList(webhooks: List<ApiWebhook>) = publish(HttpEvent.WebhookList(webhooks))
}
