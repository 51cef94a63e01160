package hu.drareto.smsclient.productactivation

import android.content.Context
import android.provider.Settings
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holds no key and no verifier: nothing in this build can turn the trial into an activated
 * license, so both activations end in an exception whose message the screen shows.
 */
object LicenseManager {
    private const val PREF_NAME = "product_activation"
    private const val KEY_LICENSE_SERVER_URL = "license_server_url"

    /**
     * The license server of the product is not known here. The default points at the stand-in on
     * this machine (stubs/license_server.py); the setting above can point elsewhere.
     */
    private const val DEFAULT_LICENSE_SERVER_URL = "http://127.0.0.1:9530"

    /**
     * The trial carries no quota and no limitations of its own, so the send paths treat it as
     * they treat a missing license, apart from reporting the TRIAL state.
     */
    fun getLicenseInfo(context: Context): LicenseInfo {
        return LicenseInfo(state = LicenseStateType.TRIAL)
    }

    fun getLicenseServerUrl(context: Context): String {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LICENSE_SERVER_URL, null) ?: DEFAULT_LICENSE_SERVER_URL
    }

    fun getSystemId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }

    /**
     * Sends the serial number and system ID to the license server. A refusal is thrown with the
     * server's own text. An acceptance is thrown too, because this build cannot verify it.
     */
    fun activateOnline(context: Context, serialNumber: String): LicenseInfo {
        val connection = URL("${getLicenseServerUrl(context)}/activate").openConnection() as HttpURLConnection
        try {
            val body = buildJsonObject {
                put("serial_number", serialNumber)
                put("system_id", getSystemId(context))
            }.toString()
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }

            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                val responseText = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty().trim()
                throw IOException(responseText.ifEmpty { "The license server answered $responseCode." })
            }
            throw IOException("The answer of the license server could not be verified.")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * No verifier for activation codes exists in this build, so every code is refused.
     */
    fun activateManual(context: Context, serialNumber: String, activationCode: String): LicenseInfo {
        throw IllegalArgumentException("The activation code is not valid.")
    }
}
