/*
 * Checks raw request text for resolve and bind calls, returning false instead of throwing on bad
 * input. validResolve accepts a bare UUID or a JSON object whose engine selects the surface rules
 * in validIdentitySurface, while validBind needs every field. Sizes come from
 * RemoteWireJson.bytes, and parse or field errors are caught by runCatching.
 */
package com.belmevo.app.ui.remote

object RemoteAgentRequestPolicy {
    /**
     * Matches only the 8-4-4-4-12 hexadecimal layout in either letter case, and matches() requires
     * the whole string to fit.
     */
    private val uuid = Regex(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-" +
            "[0-9a-fA-F]{12}"
    )
    private val engines = setOf("claude", "codex", "cursor", "grok", "computer")

    private fun validDevice(value: String): Boolean =
        value.isNotEmpty() && RemoteWireJson.bytes(value) <= 256 &&
            value.all { !it.isISOControl() }

    /**
     * For "app-42" the suffix 42 passes, while "app-0", "app--5" and "app-" fail because the
     * suffix is not a positive integer.
     */
    private fun positivePid(value: String, prefix: String): Boolean {
        if (!value.startsWith(prefix) || RemoteWireJson.bytes(value) > 32) return false
        val suffix = value.removePrefix(prefix)
        return suffix.toIntOrNull()?.let { it > 0 } ?: false
    }

    // Codex, Cursor and Computer surfaces are PID-prefixed app identities. Claude and
    // Grok accept bounded device paths, UUIDs or PID-prefixed terminal identities.
    fun validIdentitySurface(surface: String, engine: String): Boolean =
        when (engine) {
            "codex", "computer", "cursor" -> positivePid(surface, "app-")
            "claude", "grok" -> {
                val devicePath =
                    surface.startsWith("/dev/") && RemoteWireJson.bytes(surface) in 4..64 &&
                        surface.none { it.isISOControl() }
                devicePath || uuid.matches(surface) ||
                    positivePid(surface, "terminal-app-")
            }
            else -> false
        }

    fun validResolve(text: String?): Boolean {
        if (text == null) return false
        // A bare UUID is accepted at once, before the size limit and JSON parsing.
        if (uuid.matches(text)) return true
        if (RemoteWireJson.bytes(text) > 1_024) return false
        return runCatching {
            val body = RemoteWireJson.parse(text)
            val engine = RemoteWireJson.text(body, "engine")
            // Absent optional fields count as valid, but a codex request with surfaceId
            // "terminal-app-7" fails because codex takes only the "app-" prefix.
            uuid.matches(RemoteWireJson.text(body, "requestId")) && engine in engines &&
                (RemoteWireJson.optionalText(body, "surfaceId")?.let {
                    validIdentitySurface(it, engine)
                } ?: true) &&
                (RemoteWireJson.optionalText(body, "sourceDeviceId")?.let(::validDevice)
                    ?: true)
        }.getOrDefault(false)
    }

    fun validBind(text: String?): Boolean {
        if (text == null || RemoteWireJson.bytes(text) > 1_024) return false
        return runCatching {
            val body = RemoteWireJson.parse(text)
            // Unlike validResolve, the surface must be a UUID, sourceDeviceId is required, and
            // only claude or grok is allowed.
            uuid.matches(RemoteWireJson.text(body, "requestId")) &&
                uuid.matches(RemoteWireJson.text(body, "surfaceId")) &&
                uuid.matches(RemoteWireJson.text(body, "sessionId")) &&
                RemoteWireJson.text(body, "engine") in setOf("claude", "grok") &&
                validDevice(RemoteWireJson.text(body, "sourceDeviceId"))
        }.getOrDefault(false)
    }
}
