package hu.drareto.smsclient.service.protocol

/**
 * After processing the message being sent from a protocol layer and handled to
 * this protocol layer, you need to return a ProcessResult instance to notify
 * the caller protocol layer about the possible result. If there was no error
 * set Successful as a result, otherwise you can use Rejected as a result.
 * @property result Result of the processing,
 *  for example, Successful or Rejected with an error message.
 * @property transferIdOrErrorMessage Transfer ID.
 *  This is required if the result is set to Successful. If the result is
 *  Rejected you need to set an error message instead of Transfer ID.
 */
class ProcessResult(
    val result: Result,
    val transferIdOrErrorMessage: String,
) {
    /**
     * Successful and Pending carry a transfer ID, while Rejected carries an error message.
     * Reordering the values changes their ordinals.
     */
    enum class Result {
        Successful,
        Pending,
        Rejected
    }

    /**
     * These factories pair each Result with the matching meaning of the string field.
     */
    companion object {
        /**
         * After processing the message being sent from a protocol layer, this
         * factory method can create a ProcessResult instance with Successful
         * result setting the transfer ID as well.
         * @param transferId Transfer ID.
         */
        fun successful(transferId: String): ProcessResult {
            return ProcessResult(Result.Successful, transferId)
        }

        /**
         * After processing the message being sent from a protocol layer, this
         * factory method can create a ProcessResult instance with Pending
         * result setting the transfer ID as well.
         * @param transferId Transfer ID.
         */
        fun pending(transferId: String): ProcessResult {
            return ProcessResult(Result.Pending, transferId)
        }

        /**
         * This factory method creates ProcessResult with an error result,
         * and an errorMessage that caused the protocol to reject the message
         * being transferred.
         * @param errorMessage Error string intended to describe the failure.
         */
        fun rejected(errorMessage: String): ProcessResult {
            // The error message takes the transfer ID's place, so callers must check result before
            // treating the string as an ID.
            return ProcessResult(Result.Rejected, errorMessage)
        }
    }

    override fun toString(): String {
        // For example, a rejection with "timeout" prints as "Rejected, timeout".
        return "$result, $transferIdOrErrorMessage"
    }
}
