/*
 * Produces random passwords from a fixed alphabet, lowercase hex MD5 digests, and API keys that
 * are the MD5 hex of 32 random bytes.
 */
package hu.drareto.smsclient.utils

import java.security.MessageDigest
import java.security.SecureRandom

class PasswordUtils {

    companion object {
        private val CHARS : CharArray = "0123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ".toCharArray()

        fun generatePassword(length: Int): String {
            val random = SecureRandom()
            // Generate the random characters
            val passwordChars = CharArray(length)
            for (i in 0 until length) {
                // Each character is drawn uniformly from CHARS with SecureRandom. A length of 0
                // gives an empty string.
                passwordChars[i] = CHARS[random.nextInt(CHARS.size)]
            }
            return String(passwordChars)
        }

        fun md5(input: String): String {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(input.toByteArray())
            // Each byte becomes two lowercase hex digits, so the result is always 32 characters
            // long.
            return digest.joinToString("") { "%02x".format(it) }
        }

        fun generateApiKey() : String {
            val random = SecureRandom()
            val bytes = ByteArray(32)  // 256-bit key
            random.nextBytes(bytes)
            // The random bytes are hex-encoded and then hashed, so the key is a 32-character hex
            // string.
            return md5(bytes.joinToString("") { "%02x".format(it) })
        }
    }
}
