package com.belmevo.app.ui.components

import com.belmevo.app.ui.cursor.CursorConnectionPhase
import com.belmevo.app.websocket.ConnectionState

/** Immutable snapshot of all inputs the pill depends on. */
data class ConnectionPillState(
    val connectionState: ConnectionState,
    val selectedMode: String,
    val confirmedMode: String?,
    val pluginConnected: Boolean,
    val isReadOnly: Boolean,
    /** Agent mode hint carried on the current pending handoff, or null when
     *  no handoff is in flight. */
    val agentMode: String? = null,
    /** Whether the agent is currently online. */
    val agentOnline: Boolean = false,
    /** Rendering phase of the agent handoff. Null = no agent handoff at all. */
    val agentPhase: com.belmevo.app.ui.cursor.CursorConnectionPhase? = null,
    /** Most recent cloudServing value from a status poll. `null` means
     *  "no poll has completed yet". */
    val agentCloudServing: Boolean? = null,
    /** True once a health probe has reached the server. */
    val agentProbeReachedServer: Boolean = false,
    /** The agent reaches the server but the Cursor bridge is down. */
    val agentDegraded: Boolean = false,
    /** Consecutive failed reconnect attempts (0 = first attempt / healthy). */
    val reconnectAttempt: Int = 0,
    /** Which computer privacy mode applies to, or null when it is off. */
    val privacyComputerId: String? = null,
)
