/*
 * Finds the device's IPv4 address on the active network. It returns null unless that network uses
 * Wi-Fi or Ethernet and has a non-loopback IPv4 link address.
 */
package hu.drareto.smsclient.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address

object NetworkUtils {

    @Suppress("unused")
    fun getLocalIpv4Address(context: Context): String? {
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return null
        val activeNetwork = cm.activeNetwork
            ?: return null
        val capabilities = cm.getNetworkCapabilities(activeNetwork)
            ?: return null
        // Cellular and other transports are rejected, so a device that is only on mobile data gets
        // null.
        if (!(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)))
            return null
        val linkProperties = cm.getLinkProperties(activeNetwork)
            ?: return null
        // Addresses are checked in list order, so when there are several IPv4 addresses the first
        // non-loopback one is returned.
        for (address in linkProperties.linkAddresses) {
            val ipAddress = address.address
            if (!ipAddress.isLoopbackAddress &&
                ipAddress is Inet4Address) { // Check if it's IPv4
                return ipAddress.hostAddress // Return the first IPv4 address found
            }
        }

        return null // No IPv4 address found
    }
}
