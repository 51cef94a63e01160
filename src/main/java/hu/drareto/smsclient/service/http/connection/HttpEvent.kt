/*
 * Each subclass sets its event name through the superclass constructor and carries one payload.
 * Because the class is sealed, a when over HttpEvent can cover every kind without an else branch.
 */
package hu.drareto.smsclient.service.http.connection

import hu.drareto.smsclient.service.http.pojo.ApiConnectionInfo
import hu.drareto.smsclient.service.http.pojo.ApiLogMessage
import hu.drareto.smsclient.service.http.pojo.ApiServiceStatus
import hu.drareto.smsclient.service.http.pojo.ApiSmsStats
import hu.drareto.smsclient.service.http.pojo.ApiWebhook
import hu.drareto.smsclient.service.http.pojo.ApiWebhookEventLog
import hu.drareto.smsclient.service.mcp.pojo.SendSmsStatistics

/**
 * A live event of the /api/events stream; eventName is the SSE event field.
 */
sealed class HttpEvent(val eventName: String) {
    class Status(val status: ApiServiceStatus) : HttpEvent("status")
    class Connections(val connections: List<ApiConnectionInfo>) : HttpEvent("connections")
    /**
     * An object without a payload, since it only signals that the connection list is now empty.
     * HttpServiceControllerImpl sends it on a clear message and when the SMS service disconnects.
     */
    object ConnectionsCleared : HttpEvent("connections_cleared")
    class SmsStats(val stats: List<ApiSmsStats>) : HttpEvent("sms_stats")
    class McpEndpoint(val endpoint: String?) : HttpEvent("mcp_endpoint")
    /**
     * McpSmsStats and HttpSmsStats share a payload type and differ only in their event name.
     */
    class McpSmsStats(val stats: Map<Int, SendSmsStatistics>) : HttpEvent("mcp_sms_stats")
    class HttpSmsStats(val stats: Map<Int, SendSmsStatistics>) : HttpEvent("http_sms_stats")
    class Log(val message: ApiLogMessage) : HttpEvent("log")
    class LogSources(val sources: List<String>) : HttpEvent("log_sources")
    class WebhookList(val webhooks: List<ApiWebhook>) : HttpEvent("webhook_list")
    class WebhookEventLog(val log: ApiWebhookEventLog) : HttpEvent("webhook_event_log")
}
