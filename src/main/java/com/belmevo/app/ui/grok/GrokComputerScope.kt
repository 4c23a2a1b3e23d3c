/*
 * Rewrites Grok API paths so that each request names the computer it targets, and checks that
 * replies really come from that computer. route picks the target in order: the computer owning the
 * session channel in the path, then preferredMachineId, then computerId. It appends that target as
 * a deviceId query parameter. It throws GrokComputerScopeException when no target can be found.
 * payloadMatches then rejects bridge or sessions replies that name a different source device.
 */
package com.belmevo.app.ui.grok

import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONObject

internal object GrokComputerScope {
    private const val PREFIX = "/api/v1/grok/"
    private const val LIST_CHANNEL = "__sessions__"

    sealed class Route {
        abstract val path: String
        data class Scoped(override val path: String, val deviceId: String) : Route()
        data class Unscoped(override val path: String) : Route()
    }

    fun route(
        path: String,
        computerId: String?,
        sessionSource: (String) -> String?,
        preferredMachineId: String? = null,
    ): Route {
        // Paths that already hold deviceId are returned unchanged, so the parameter is never
        // appended twice.
        if (!path.startsWith(PREFIX) || path.contains("deviceId=") ||
            path.contains("/pair") || path.contains("device-tool") ||
            path.contains("device-skills")
        ) {
            return Route.Unscoped(path)
        }
        val segments = path.substringBefore('?').split('/').filter { it.isNotEmpty() }
        // For /api/v1/grok/sessions/abc the segments are api, v1, grok, sessions, abc, so index 4
        // is the channel, and "refresh" there is not treated as one.
        val channelSegment = segments.getOrNull(4)
            ?.takeIf { channel ->
                segments.getOrNull(3) == "sessions" &&
                    channel != "refresh"
            }
        // The list channel counts as no channel, so listing sessions falls back to the selected
        // computer instead of a session lookup.
        val channel = channelSegment?.let { URLDecoder.decode(it, "UTF-8") }
            ?.takeIf { it != LIST_CHANNEL }
        val target = when {
            channel != null ->
                sessionSource(channel)
                    ?: throw GrokComputerScopeException(
                        "grok_session_computer_unknown",
                    )
            // A blank preferred id falls back to computerId.
            preferredMachineId != null -> preferredMachineId.ifBlank {
                computerId
            }
            else -> computerId
        }
        if (target.isNullOrBlank()) {
            throw GrokComputerScopeException("grok_computer_unselected")
        }
        // Example: "/api/v1/grok/sessions/abc?x=1" with owner pc1 becomes
        // "/api/v1/grok/sessions/abc?x=1&deviceId=pc1".
        val separator = if (path.contains('?')) "&" else "?"
        val scoped = path + separator +
            "deviceId=" + URLEncoder.encode(target, "UTF-8")
        return Route.Scoped(scoped, target)
    }

    fun payloadMatches(path: String, deviceId: String, json: JSONObject): Boolean {
        val route = path.substringBefore('?')
        if (route == "/api/v1/grok/bridge" || route == "/api/v1/grok/sessions") {
            val source = json.takeIf { !it.isNull("sourceDeviceId") }
                ?.optString("sourceDeviceId")
                ?.takeIf { it.isNotEmpty() }
            if (source != null && source != deviceId) return false
            // Online flags count only when the source equals deviceId, so an online reply with no
            // source id is rejected.
            if (
                (json.optBoolean("online") || json.optBoolean("bridgeOnline")) &&
                source != deviceId
            ) {
                return false
            }
        }
        if (route == "/api/v1/grok/sessions") {
            val sessions = json.optJSONArray("sessions") ?: return true
            // An empty sessions array passes, while any entry lacking sourceDeviceId fails.
            return (0 until sessions.length()).all {
                sessions.optJSONObject(it)?.optString("sourceDeviceId") == deviceId
            }
        }
        return true
    }
}
