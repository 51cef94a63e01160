/*
 * Carries an app name and version name, serialized under the JSON keys app_name and version_name.
 */
package hu.drareto.smsclient.service.http.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiServerInfo(
    @SerialName("app_name") val appName: String,
    @SerialName("version_name") val versionName: String
)
