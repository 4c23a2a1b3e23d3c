package com.belmevo.app.websocket

/**
 * Pure, framework-free connection logic used by [UnifiedWSManager].
 */
object WsLogic {

    /** pong/lastPong staleness that should trigger a reconnect. */
    const val PONG_TIMEOUT_MS = 35_000L

    /** After this many consecutive connect failures, the reconnect counts as interrupted. */
    const val INTERRUPT_AFTER_FAILURES = 2

    /**
     * Strictly greater: exactly 35 000 ms since the last pong still counts as alive.
     */
    fun isConnectionDead(nowMs: Long, lastPongMs: Long): Boolean =
        nowMs - lastPongMs > PONG_TIMEOUT_MS

    /**
     * With the threshold at 2, one failure is tolerated and the second interrupts.
     */
    fun isReconnectInterrupted(consecutiveFailures: Int): Boolean =
        consecutiveFailures >= INTERRUPT_AFTER_FAILURES

    /** True exactly when this failure crosses the interrupt threshold. */
    fun reconnectInterruptJustTripped(previous: Int, current: Int): Boolean =
        previous < INTERRUPT_AFTER_FAILURES && current >= INTERRUPT_AFTER_FAILURES

    /**
     * Whether a socket close should schedule an automatic reconnect. The close
     * codes 1000, 4004, 4010 and 4011 are terminal and must NOT reconnect.
     */
    fun shouldReconnectOnClose(code: Int): Boolean =
        code != 1000 && code != 4004 && code != 4010 && code != 4011

    /**
     * Outcome of re-checking a connect attempt once its token has been read.
     */
    enum class TokenReadDisposition {
        Proceed,
        /** The attempt is still current, but the account changed. */
        ReleaseCurrentAttempt,
        /** A newer connection attempt superseded this one. */
        IgnoreSupersededAttempt,
    }

    fun tokenReadDisposition(
        sameGeneration: Boolean,
        sameAccount: Boolean,
    ): TokenReadDisposition = when {
        // Generation is checked first, so a superseded attempt is ignored even when the account
        // also changed.
        !sameGeneration -> TokenReadDisposition.IgnoreSupersededAttempt
        !sameAccount -> TokenReadDisposition.ReleaseCurrentAttempt
        else -> TokenReadDisposition.Proceed
    }

    /** Agent-scoped errors keep their agent label; unscoped stay generic. */
    fun formatAgentError(agentId: String, message: String): String =
        if (agentId.isBlank()) "Error: $message" else "[$agentId] Error: $message"

    /** Heuristic: does an error message indicate an auth/token failure? */
    fun isAuthError(msg: String): Boolean {
        // Lowercased, so matching ignores case; "jwt" and "invalid" anywhere in the text, in any
        // order, also count.
        val m = msg.lowercase()
        return "invalid token" in m || "invalid jwt" in m || "jwt expired" in m ||
            "token expired" in m || ("jwt" in m && "invalid" in m) ||
            "unauthorized" in m || "device_session_stale" in m
    }

    /** The kick message shown to the user — a non-blank server-provided reason
     *  wins over the caller's fallback. */
    fun kickedMessage(serverMessage: String?, default: String): String =
        serverMessage?.takeIf { it.isNotBlank() } ?: default

    /** Pure auth-field assembly. `appVersion` and `subdomain` are added only
     *  when they are non-empty after trimming. */
    fun authFields(
        token: String,
        deviceId: String,
        connectionMode: String,
        deviceName: String,
        platform: String,
        appVersion: String?,
        subdomain: String?,
    ): Map<String, String> = linkedMapOf(
        "type" to "auth",
        "token" to token,
        "deviceId" to deviceId,
        "connectionMode" to connectionMode,
        "deviceName" to deviceName,
        "platform" to platform,
    ).apply {
        // Null or whitespace-only values are left out rather than sent empty; the linked map keeps
        // the fixed keys first and these two after, in this order.
        appVersion?.trim()?.takeIf { it.isNotEmpty() }?.let { put("appVersion", it) }
        subdomain?.trim()?.takeIf { it.isNotEmpty() }?.let { put("subdomain", it) }
    }

    /** The connecting spinner paints while a connect attempt is in flight —
     *  except once failures hit the interrupt threshold. */
    fun paintsConnectingSpinner(connectingLike: Boolean, consecutiveFailures: Int): Boolean =
        connectingLike && !isReconnectInterrupted(consecutiveFailures)

    /** Auth fields that are missing or blank in an outgoing auth frame;
     *  `subdomain` is not checked. */
    fun authEnrollmentGaps(fields: Map<String, String>): List<String> =
        listOf("platform", "deviceName", "appVersion").filter { key ->
            fields[key].let { it == null || it.isBlank() }
        }
}
