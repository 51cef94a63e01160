/*
 * Bundles the settings, services and repositories that HTTP route handlers share, so each handler
 * gets one object instead of many parameters. The two derived properties read through on each
 * access, to the outgoing SMS queue and to the current config, instead of caching values.
 */
package hu.drareto.smsclient.service.http.connection

import android.content.Context
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.service.http.config.HttpServerConfig
import hu.drareto.smsclient.service.http.config.HttpServerConfigRepository
import hu.drareto.smsclient.service.http.webhook.WebhookDispatcher
import hu.drareto.smsclient.service.http.webhook.WebhookEventLogRepository
import hu.drareto.smsclient.service.http.webhook.WebhookRepository
import hu.drareto.smsclient.service.mcp.connection.tools.sendsms.queue.McpOutgoingSmsQueue
import hu.drareto.smsclient.service.mcp.pojo.SendSmsStatistics

/**
 * Unless a limiter is passed in, each context builds its own SmsRateLimiter, so separate contexts
 * do not share rate limits; licenseInfo may be null.
 */
class HttpRouteContext(
    val appContext: Context,
    var config: HttpServerConfig,
    val configRepository: HttpServerConfigRepository,
    val eventBus: HttpEventBus,
    val controller: HttpServiceController,
    val outgoingSmsQueue: McpOutgoingSmsQueue,
    val licenseInfo: LicenseInfo?,
    val unrestrictedSmsLimit: Int,
    val versionName: String,
    val logConsumer: HttpLogConsumer,
    val smsRateLimiter: SmsRateLimiter = SmsRateLimiter(),
    val webhookRepository: WebhookRepository,
    val webhookEventLogRepository: WebhookEventLogRepository,
    val webhookDispatcher: WebhookDispatcher,
) {
    /**
     * Computed on every read, so callers always see the queue's statistics as they are at that
     * moment.
     */
    val httpSmsStats: Map<Int, SendSmsStatistics> get() = outgoingSmsQueue.statistics

    /**
     * Because config is a var, replacing it makes this return the new config's set with no other
     * update needed.
     */
    val disabledSubscriptionIds: Set<Int> get() = config.disabledSubscriptionIds
}
