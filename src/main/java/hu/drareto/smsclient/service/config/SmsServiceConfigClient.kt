package hu.drareto.smsclient.service.config

import com.google.gson.annotations.SerializedName

/**
 * Remote application server the SIM connects to in client mode (read from a QR code or a redirect).
 */
data class SmsServiceConfigClient (
  @SerializedName("host")
  var host: String,
  @SerializedName("port")
  var port: Int,
  @SerializedName("username")
  var username: String,
  @SerializedName("password")
  var password: String
)
