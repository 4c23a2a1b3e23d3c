/*
 * Names the device, bridge and engine that an agent request targets. From these it builds a cache
 * namespace, a label and query paths.
 */
package com.belmevo.app.data.model

import java.net.URLEncoder

data class AgentWorkContext(
    val accountId: String,
    val workDeviceId: String,
    val bridgeId: String,
    val engine: String,
    val workDeviceName: String? = null,
) {
    val cacheNamespace: String
        get() = "$accountId|$workDeviceId|$bridgeId|$engine"

    val displayLabel: String
        get() = (workDeviceName ?: workDeviceId) + " · " + agentEngineTitle(engine)

    fun path(path: String): String {
        // Uses & when a query already exists. For example, "/x?a=1" becomes "/x?a=1&deviceId=…".
        // Spaces are encoded as %20, not +.
        val separator = if (path.contains('?')) '&' else '?'
        return "$path${separator}deviceId=${workDeviceId.encode()}&bridgeId=${bridgeId.encode()}"
    }

    private fun String.encode(): String =
        URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
