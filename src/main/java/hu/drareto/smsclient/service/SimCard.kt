package hu.drareto.smsclient.service

/**
 * A SIM card identified by its subscription ID and the slot it is inserted to.
 *
 * @param[subscriptionId] The identifier of a SIM card. Also known a unique SIM ID among the system,
 * or Subscription ID.
 *
 * @param[slotIndex] The slot number a SIM card is inserted to.
 */
class SimCard(val subscriptionId: Int, val slotIndex: Int) {
    override fun toString(): String {
        // For example, slot 1 with subscription 5 gives "SIM1 (Subscription ID 5)".
        return "SIM$slotIndex (Subscription ID $subscriptionId)"
    }
}
