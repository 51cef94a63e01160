/*
 * Holds a port, username and password that Gson fills from JSON keys of the same names.
 */
package hu.drareto.smsclient.service.config

import com.google.gson.annotations.SerializedName

data class SmsServiceConfigServer (
  @SerializedName("port")
  var port: Int,
  @SerializedName("username")
  var username: String,
  @SerializedName("password")
  var password: String
)
