/*
 * Holds one API endpoint's addresses, Basic Auth and CORS settings, and send statistics keyed by
 * subscription id.
 */
package hu.drareto.smsclient.service.http.pojo

import hu.drareto.smsclient.service.mcp.pojo.SendSmsStatistics

import java.io.Serializable

/**
 * Java serialization of this object also needs both maps and their SendSmsStatistics values to be
 * serializable.
 */
data class HttpApiEndpointInfo(
    val id: String,
    val apiEndpoint: String,
    val webGuiEndpoint: String,
    val basicAuthEnabled: Boolean,
    val basicAuthUsername: String,
    val basicAuthPassword: String,
    val corsEnabled: Boolean,
    val sinceStartStatsBySubId: Map<Int, SendSmsStatistics>,
    val globalStatsBySubId: Map<Int, SendSmsStatistics>,
) : Serializable
