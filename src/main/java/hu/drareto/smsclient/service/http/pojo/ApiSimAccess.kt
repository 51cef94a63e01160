/*
 * Maps the JSON field disabled_subscription_ids to a set of integer subscription IDs, so duplicate
 * IDs collapse to one.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiSimAccess(
    @SerialName("disabled_subscription_ids") val disabledSubscriptionIds: Set<Int>
)
