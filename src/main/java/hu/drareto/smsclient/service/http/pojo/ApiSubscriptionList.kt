/*
 * Serializable pairing of a subscription count with the subscription list itself.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiSubscriptionList(
    val count: Int,
    val subscriptions: List<ApiSubscription>,
)
