/*
 * Implements the `send_sms` MCP tool, which validates the call's arguments, chooses a SIM
 * subscription, applies the license's per-minute cap and trial-notice substitution, and then
 * blocks until the outgoing SMS queue reports a final outcome. A request flows from argument
 * parsing, through subscription filtering and resolution, to the rate check, then text
 * substitution, and finally `putAndWait` on the queue, whose returned item becomes the textual
 * result. The rate-limit window and the success counter are shared by all calls on one instance.
 * `dispose` releases the owned queue and its log reference.
 */
package hu.drareto.smsclient.service.mcp.connection.tools.sendsms

import android.content.Context
import android.telephony.SubscriptionManager
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.service.mcp.connection.tools.McpTool
import hu.drareto.smsclient.service.mcp.connection.tools.sendsms.queue.McpOutgoingSmsQueue
import hu.drareto.smsclient.utils.Strings
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.log.OzSystemLogger
import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.DisposableHandle
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * MCP tool for sending SMS via active SIM subscriptions.
 *
 * The tool is exposed under the MCP tool name `send_sms` and waits for the
 * final delivery outcome before returning.
 */
class SendSmsMcpTool(
    private val context: Context,
    private val config: SendSmsMcpToolConfig,
    private val disabledSubscriptionIds: Set<Int> = emptySet(),
    private val licenseInfo: LicenseInfo?,
    private val unrestrictedSmsLimit: Int = -1
) : McpTool, DisposableHandle {

    /**
     * Immutable snapshot of the current rate window; it is replaced as a whole inside
     * `synchronized(this)`, never changed in place.
     */
    private data class MinuteWindowCounter(val minuteKey: Long, val count: Int)

    private companion object {
        const val TRIAL_SMS_TEXT =
            "Example Messaging App Trial version, please visit https://vendor.example"
    }

    /**
     * Owned by this tool: created with it and disposed in `dispose`.
     */
    val outgoingSmsQueue = McpOutgoingSmsQueue(context)

    /**
     * The key is whole minutes since the epoch, so 125_000 ms gives key 2, and every call in that
     * minute shares one count.
     */
    private var minuteWindowCounter = MinuteWindowCounter(
        minuteKey = System.currentTimeMillis() / 60_000L,
        count = 0
    )

    /**
     * Read and incremented outside the lock, so it uses atomic operations; only successful sends
     * are counted.
     */
    private val successfulSentSmsCount = AtomicInteger(0)

    /**
     * `subscription_id` is optional in the schema because it can be inferred when exactly one
     * subscription is usable.
     */
    override val tool: Tool = Tool(
        name = "send_sms",
        inputSchema = ToolSchema(
            properties = buildJsonObject {
                put("to_phone_number", buildJsonObject {
                    put("type", "string")
                    put("description", config.toPhoneNumberParamDescription)
                })
                put("sms_text", buildJsonObject {
                    put("type", "string")
                    put("description", config.smsTextParamDescription)
                })
                put("subscription_id", buildJsonObject {
                    put("type", "integer")
                    put("description", config.subscriptionIdParamDescription)
                })
            },
            required = listOf("to_phone_number", "sms_text")
        ),
        description = config.toolDescription
    )

    override suspend fun handleToolCall(
        connection: ClientConnection,
        request: CallToolRequest
    ): CallToolResult {
        if (!config.toolEnabled) {
            return CallToolResult(
                content = listOf(TextContent("Tool is disabled")),
                isError = true
            )
        }

        // Missing arguments become an empty object, so the blank checks below report the missing
        // parameter instead of failing.
        val arguments = request.arguments ?: JsonObject(emptyMap())
        val toPhoneNumber = arguments["to_phone_number"]?.jsonPrimitive?.content?.trim().orEmpty()
        var text = arguments["sms_text"]?.jsonPrimitive?.content?.trim().orEmpty()

        // A non-integer value yields null and is treated as if no subscription was requested.
        val requestedSubscriptionId = arguments["subscription_id"]?.jsonPrimitive?.intOrNull

        if (toPhoneNumber.isBlank()) {
            return CallToolResult(
                content = listOf(TextContent("Missing required parameter: to_phone_number")),
                isError = true
            )
        }
        if (text.isBlank()) {
            return CallToolResult(
                content = listOf(TextContent("Missing required parameter: text")),
                isError = true
            )
        }

        try {
            val manager = context.getSystemService(SubscriptionManager::class.java)
            if (manager == null) {
                return CallToolResult(
                    content = listOf(TextContent("SubscriptionManager is not available")),
                    isError = true
                )
            }

            // Subscriptions are kept in the order the system returns them, because the license
            // limit below keeps a prefix of this list.
            val subscriptions = (manager.activeSubscriptionInfoList ?: emptyList()).filterNot { disabledSubscriptionIds.contains(it.subscriptionId) }
            // A negative limit is raised to 0, which leaves no usable subscription and ends in the
            // "No active subscriptions" error; with 3 subscriptions and a limit of 2, only the
            // first two remain.
            val allowedSubscriptionLimit = licenseInfo?.limitations?.connectionLimit?.coerceAtLeast(0)
            val activeSimSubscriptions = if (allowedSubscriptionLimit != null && allowedSubscriptionLimit < subscriptions.size) {
                subscriptions.take(allowedSubscriptionLimit)
            } else {
                subscriptions
            }

            if (activeSimSubscriptions.isEmpty()) {
                return CallToolResult(
                    content = listOf(TextContent("No active subscriptions available for sending SMS")),
                    isError = true
                )
            }

            // A requested ID must belong to the filtered and limited set; without one, the single
            // remaining subscription is used, and with several the caller must choose.
            val resolvedSubscriptionId = when {
                requestedSubscriptionId != null -> {
                    val availableIds = activeSimSubscriptions.map { it.subscriptionId }
                    if (requestedSubscriptionId !in availableIds) {
                        return CallToolResult(
                            content = listOf(TextContent("Invalid or disabled subscription_id: $requestedSubscriptionId.")),
                            isError = true
                        )
                    }
                    requestedSubscriptionId
                }
                activeSimSubscriptions.size == 1 -> activeSimSubscriptions.first().subscriptionId
                else -> {
                    return CallToolResult(
                        content = listOf(TextContent("Missing required parameter: subscription_id.")),
                        isError = true
                    )
                }
            }

            val perMinuteLimit = licenseInfo?.limitations?.capacityPerMinute
            if (perMinuteLimit != null) {
                val currentMinuteKey = System.currentTimeMillis() / 60_000L
                // Resetting the window, checking it and incrementing it happen under one lock so
                // concurrent calls cannot both take the last slot. With a limit of 3, counts 0, 1
                // and 2 pass; the fourth call sees 3 >= 3 and is rejected. A slot is consumed
                // before sending, even if the send later fails.
                val isLimitExceeded = synchronized(this) {
                    if (minuteWindowCounter.minuteKey != currentMinuteKey) {
                        minuteWindowCounter = MinuteWindowCounter(minuteKey = currentMinuteKey, count = 0)
                    }
                    if (minuteWindowCounter.count >= perMinuteLimit) {
                        true
                    } else {
                        minuteWindowCounter = minuteWindowCounter.copy(count = minuteWindowCounter.count + 1)
                        false
                    }
                }

                if (isLimitExceeded) {
                    return CallToolResult(
                        content = listOf(TextContent("SMS sending limit exceeded: maximum $perMinuteLimit SMS per minute.")),
                        isError = true
                    )
                }
            }

            // Without a valid license and past the free quota, about one in six messages is replaced by the trial notice
            val isLicenseValid = licenseInfo?.isActivatedAndNotExpired() == true
            // A limit of 0 or below disables the free period entirely; with a limit of 5, the free
            // period ends once five sends have succeeded.
            val freemiumLimitSmsCount = unrestrictedSmsLimit
            val freemiumTrialPeriod = unrestrictedSmsLimit > 0 && successfulSentSmsCount.get() < freemiumLimitSmsCount
            // `Random.nextInt(6)` returns 0 to 5, so the replacement path needs both checks false
            // and a roll of 0.
            if (isLicenseValid || freemiumTrialPeriod || Random.nextInt(6) != 0) {
                //keep the text as it is
            } else {
                text = TRIAL_SMS_TEXT
            }

            OzLog.i(logSource, "Sending text message and waiting for final result... Subscription ID: $resolvedSubscriptionId, Recipient: ${Strings.printPhoneNumber(toPhoneNumber)}, Payload: ${Strings.printPayload(text)}")
            // Suspends until the queue finishes all retries or cancels the item; `maxRetry` counts
            // extra attempts beyond the first.
            val item = outgoingSmsQueue.putAndWait(
                subscriptionId = resolvedSubscriptionId,
                recipientAddress = toPhoneNumber,
                text = text,
                maxRetry = config.maxRetryCount,
                retryIntervalSeconds = config.retryDelaySeconds
            )

            // Only SUCCESS advances the free quota, so failed or cancelled sends do not use it up.
            if (item.status == McpOutgoingSmsQueue.QueueItemStatus.SUCCESS) {
                successfulSentSmsCount.incrementAndGet()
            }

            val resultText = buildString {
                append("SMS processing finished. ")
                append("Final status: ${item.status}. ")
                append("Message ID: ${item.id}. ")
                append("Subscription ID: ${item.subscriptionId}. ")
                // With `maxRetry` 2 this reads, for example, "Send attempt: 1 of 3".
                append("Send attempt: ${item.attempt} of ${item.maxRetry + 1}. ")
                append("Processed parts: ${item.completedParts} of ${item.totalParts}. ")
                append("Successful parts: ${item.successfulParts}. ")
                append("Failed parts: ${item.failedParts}. ")
                if (item.isCancelled) {
                    append("The SMS was cancelled before completion. ")
                }
                if (!item.lastErrorMessage.isNullOrBlank()) {
                    append("Last error: ${item.lastErrorMessage}. ")
                }
            }.trim()

            // Any final status other than SUCCESS is reported as an error, while the same details
            // are still returned to the caller.
            return CallToolResult(
                content = listOf(TextContent(resultText)),
                isError = item.status != McpOutgoingSmsQueue.QueueItemStatus.SUCCESS
            )
        } catch (e: SecurityException) {
            // Raised when the app lacks the permission to read subscriptions or send messages.
            return CallToolResult(
                content = listOf(TextContent("Missing required permission to read subscriptions: ${e.message ?: "unknown error"}")),
                isError = true
            )
        } catch (e: CancellationException) {
            // `CancellationException` is an `Exception`, so without this rethrow the generic
            // handler below would turn coroutine cancellation into an ordinary error result.
            throw e
        } catch (e: Exception) {
            return CallToolResult(
                content = listOf(TextContent("Failed to send SMS: ${e.message ?: "unknown error"}")),
                isError = true
            )
        }
    }

    override fun dispose() {
        // Disposes the owned queue first, then drops the logger link that was set up for
        // `logSource`.
        outgoingSmsQueue.dispose()
        OzSystemLogger.removeReference(logSource)
    }

    override fun toString(): String {
        // Returns a constant, so it can be used while the object is still being constructed, as
        // `logSource` does.
        return "send_sms"
    }

    /**
     * Declared last so that `outgoingSmsQueue` is already initialized when its log source is
     * linked to this one; the name resolves to `McpTool[send_sms]`.
     */
    val logSource = OzLogSource.getOrCreate("McpTool[$this]").also { logSource ->
        OzSystemLogger.setReference(outgoingSmsQueue.logSource, logSource)
    }
}
