package hu.drareto.smsclient.utils

/**
 * Log-friendly forms of message data: phone numbers are masked, long payloads shortened.
 */
object Strings {
    private const val PAYLOAD_PRINT_LENGTH = 40

    fun printPhoneNumber(phoneNumber: String): String {
        if (phoneNumber.length <= 5)
            return phoneNumber
        return phoneNumber.take(3) + "*".repeat(phoneNumber.length - 5) + phoneNumber.takeLast(2)
    }

    fun printPayload(payload: String): String {
        if (payload.length <= PAYLOAD_PRINT_LENGTH)
            return "\"$payload\""
        return "\"${payload.take(PAYLOAD_PRINT_LENGTH)}...\" (${payload.length} chars)"
    }
}
