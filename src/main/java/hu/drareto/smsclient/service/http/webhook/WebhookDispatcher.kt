/*
 * Builds a WebhookPayloadData for each kind of SMS event. dispatch picks the matching webhooks and
 * starts one coroutine per webhook. post makes the blocking HTTP request, then writes a log entry
 * and publishes it. It then raises the webhook's counters through webhookRepository.update and
 * publishes the refreshed webhook list.
 */
package hu.drareto.smsclient.service.http.webhook

import hu.drareto.smsclient.service.http.connection.HttpEvent
import hu.drareto.smsclient.service.http.connection.HttpEventBus
import hu.drareto.smsclient.service.http.connection.httpJson
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * POSTs a WebhookPayload as JSON to every enabled webhook that is subscribed to the event and
 * whose filters pass, or only to the given target webhook. Each attempt goes to the event log and
 * the webhook's counters. Dispatching returns at once; the requests run on [scope].
 */
class WebhookDispatcher(
    private val webhookRepository: WebhookRepository,
    private val webhookEventLogRepository: WebhookEventLogRepository,
    val eventBus: HttpEventBus?,
    private val scope: CoroutineScope,
) {
    /**
     * With target set, the events set, the filters and the enabled flag are all skipped, and only
     * that webhook gets the event.
     */
    fun dispatchOutgoingStatus(
        messageId: String,
        status: String,
        to: String,
        text: String? = null,
        subscriptionId: Int? = null,
        attempt: Int? = null,
        totalParts: Int? = null,
        successfulParts: Int? = null,
        failedParts: Int? = null,
        error: String? = null,
        target: Webhook? = null,
    ) {
        val data = WebhookPayloadData(
            messageId = messageId, status = status, to = to, text = text, subscriptionId = subscriptionId,
            error = error, attempt = attempt, totalParts = totalParts, successfulParts = successfulParts,
            failedParts = failedParts,
        )
        if (target != null) scope.launch { post(target, WebhookEventType.OUTGOING_STATUS, data) }
        else dispatch(WebhookEventType.OUTGOING_STATUS, data, subscriptionId, null)
    }

    fun dispatchDeliveryReport(
        originalTransferReferenceId: String,
        deliveryStatus: String,
        recipient: String,
        subscriptionId: Int?,
        senderId: String?,
        timestamp: String,
        statusCode: Int?,
        errorMessage: String?,
    ) {
        // status carries statusCode as text (0 becomes "0") or null when there is no code. The
        // delivery outcome goes in deliveryStatus.
        val data = WebhookPayloadData(
            messageId = originalTransferReferenceId, status = statusCode?.toString(), to = recipient,
            subscriptionId = subscriptionId, error = errorMessage, deliveryStatus = deliveryStatus, deliveryDate = timestamp,
        )
        dispatch(WebhookEventType.DELIVERY_REPORT, data, subscriptionId, senderId)
    }

    fun dispatchIncomingMessage(messageId: String, from: String, text: String, subscriptionId: Int?, simSlotIndex: Int?) {
        val data = WebhookPayloadData(
            messageId = messageId, from = from, text = text, subscriptionId = subscriptionId, simSlotIndex = simSlotIndex,
        )
        // For incoming messages, the sender number from is the value matched against
        // filterSenderIds.
        dispatch(WebhookEventType.INCOMING_MESSAGE, data, subscriptionId, from)
    }

    // An empty filter set, or an event without that value, does not filter.
    private fun dispatch(eventType: WebhookEventType, data: WebhookPayloadData, subscriptionId: Int?, senderId: String?) {
        // getAll is read once per call, so a webhook added later gets only later events. With
        // filterSubscriptionIds {1}, an event for subscription 1 or with a null subscription
        // passes, and one for subscription 2 does not.
        val webhooks = webhookRepository.getAll().filter { webhook ->
            webhook.enabled && eventType in webhook.events &&
                (webhook.filterSubscriptionIds.isEmpty() || subscriptionId == null || subscriptionId in webhook.filterSubscriptionIds) &&
                (webhook.filterSenderIds.isEmpty() || senderId == null || senderId in webhook.filterSenderIds)
        }
        for (webhook in webhooks) {
            scope.launch { post(webhook, eventType, data) }
        }
    }

    private fun post(webhook: Webhook, eventType: WebhookEventType, data: WebhookPayloadData) {
        // One timestamp serves the payload, the log entry and lastTriggeredAt.
        val timestamp = Instant.now().toString()
        val body = httpJson.encodeToString(WebhookPayload(eventType, timestamp, webhook.id, data))
        val startTime = System.currentTimeMillis()
        var responseCode: Int? = null
        var errorMessage: String? = null
        try {
            // Blocks the coroutine's thread, for up to TIMEOUT_MS each while connecting and while
            // reading.
            val connection = URL(webhook.url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the status line. A non-2xx code
            // does not throw; it is judged only below.
            responseCode = connection.responseCode
            connection.disconnect()
        } catch (e: Exception) {
            // Any failure, such as a malformed URL, a refused connection or a timeout, leaves
            // responseCode null. The message falls back to the exception class name.
            errorMessage = e.message ?: e.javaClass.simpleName
        }
        // For example, 204 counts as success, while 302 and 500 count as failures.
        val success = responseCode != null && responseCode in 200..299
        // errorMessage is the exception text if one was thrown. Otherwise it is null on success or
        // "HTTP <code>" on failure, e.g. "HTTP 500".
        val entry = WebhookEventLogEntry(
            id = UUID.randomUUID().toString(),
            webhookId = webhook.id,
            webhookUrl = webhook.url,
            eventType = eventType,
            timestamp = timestamp,
            requestPayload = body,
            responseCode = responseCode,
            responseTimeMs = System.currentTimeMillis() - startTime,
            errorMessage = errorMessage ?: if (success) null else "HTTP $responseCode",
            success = success,
        )
        webhookEventLogRepository.add(entry)
        eventBus?.publish(HttpEvent.WebhookEventLog(entry.toApiWebhookEventLog()))

        // The new counts are taken from the stored webhook given to the lambda, not from the
        // webhook object that was posted to.
        webhookRepository.update(webhook.id) {
            it.copy(
                lastTriggeredAt = timestamp,
                totalCalls = it.totalCalls + 1,
                successCount = it.successCount + if (success) 1 else 0,
                failureCount = it.failureCount + if (success) 0 else 1,
                lastResponseCode = responseCode,
            )
        }
        // The whole list is republished after each post, so clients see the new counters.
        eventBus?.publishWebhookList(webhookRepository.getAll().map { it.toApiWebhook() })
    }

    companion object {
        /**
         * Ten seconds, applied separately to connecting and to reading.
         */
        private const val TIMEOUT_MS = 10_000
    }
}
