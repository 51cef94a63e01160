/*
 * Pairs a SIM's subscription ID with its slot index for display.
 */
package hu.drareto.smsclient.service.pojo

data class SimCard(val subscriptionId: Int, val slotIndex: Int) {
    override fun toString(): String {
        return "SIM$slotIndex (Subscription ID $subscriptionId)"
    }
}
