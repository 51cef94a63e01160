/*
 * Keeps the SMS service settings in one private SharedPreferences file behind a process-wide
 * singleton: a running flag plus per-slot keys made by appending the SIM slot index, such as
 * is_client_1 or config_server_1. Client and server configs are stored as Gson JSON strings and
 * decoded again on every read. Writes go through apply, which updates the in-memory values at once
 * and saves to disk in the background.
 */
package hu.drareto.smsclient.service.config

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import hu.drareto.smsclient.utils.PasswordUtils

/**
 * Persistent settings of the SMS service, per SIM slot. Configs are stored as Gson JSON in
 * SharedPreferences.
 */
class SmsServerServiceConfig private constructor(context: Context) {

    companion object {
        private const val PREFERENCES_NAME = "sms_server_service_config"
        private const val DEFAULT_SERVER_PORT = 9540

        @Volatile
        private var instance: SmsServerServiceConfig? = null

        /**
         * Double-checked locking: the volatile field is read without a lock first, and only
         * callers that find it null synchronize; keeping the application context means no activity
         * is held by the singleton.
         */
        fun getInstance(context: Context): SmsServerServiceConfig {
            return instance ?: synchronized(this) {
                instance ?: SmsServerServiceConfig(context.applicationContext).also { instance = it }
            }
        }
    }

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun isServiceRunning() = preferences.getBoolean("service_running", false)

    fun setIsServiceRunning(running: Boolean) = preferences.edit().putBoolean("service_running", running).apply()

    /**
     * A slot is in server mode until a client config is set for it.
     */
    fun isClient(simSlotIndex: Int) = preferences.getBoolean("is_client_$simSlotIndex", false)

    fun setIsClient(simSlotIndex: Int, isClient: Boolean) = preferences.edit().putBoolean("is_client_$simSlotIndex", isClient).apply()

    fun getConfigClient(simSlotIndex: Int): SmsServiceConfigClient? {
        // An absent key returns null without calling Gson.
        val json = preferences.getString("config_client_$simSlotIndex", null) ?: return null
        return gson.fromJson(json, SmsServiceConfigClient::class.java)
    }

    fun setConfigClient(simSlotIndex: Int, config: SmsServiceConfigClient) =
        preferences.edit().putString("config_client_$simSlotIndex", gson.toJson(config)).apply()

    fun removeConfigClient(simSlotIndex: Int) = preferences.edit().remove("config_client_$simSlotIndex").apply()

    /**
     * Each slot listens on its own port; the credentials are generated once and kept.
     */
    fun getOrCreateConfigServer(simSlotIndex: Int): SmsServiceConfigServer {
        val json = preferences.getString("config_server_$simSlotIndex", null)
        if (json != null)
            return gson.fromJson(json, SmsServiceConfigServer::class.java)

        // Slot 0 gets port 9540 and username sim0, slot 1 gets 9541 and sim1; the eight-character
        // password is saved right away so later calls return the same one.
        val config = SmsServiceConfigServer(DEFAULT_SERVER_PORT + simSlotIndex, "sim$simSlotIndex", PasswordUtils.generatePassword(8))
        preferences.edit().putString("config_server_$simSlotIndex", gson.toJson(config)).apply()
        return config
    }

    /**
     * Forwarding defaults to on, and sending while roaming below defaults to off, until a value is
     * set for the slot.
     */
    fun isIncomingSmsForwardingEnabled(simSlotIndex: Int) = preferences.getBoolean("incoming_sms_forwarding_$simSlotIndex", true)

    fun setIsIncomingSmsForwardingEnabled(simSlotIndex: Int, isEnabled: Boolean) =
        preferences.edit().putBoolean("incoming_sms_forwarding_$simSlotIndex", isEnabled).apply()

    fun isSendingSmsWhileRoamingEnabled(simSlotIndex: Int) = preferences.getBoolean("sending_sms_while_roaming_$simSlotIndex", false)

    fun setIsSendingSmsWhileRoamingEnabled(simSlotIndex: Int, isEnabled: Boolean) =
        preferences.edit().putBoolean("sending_sms_while_roaming_$simSlotIndex", isEnabled).apply()
}
