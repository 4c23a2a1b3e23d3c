/*
 * Defines a closed set of message types, each a data class carrying one update about a remote
 * host, so a when over them can be exhaustive.
 */
package com.belmevo.app.ui.remote

sealed interface RemoteHostMessage {
    data class DisplayList(
        val displays: List<RemoteDisplayInfo>,
        val activeId: String,
    ) : RemoteHostMessage

    data class DisplayActive(
        val displayId: String,
        val frameMarkerToken: Long?,
    ) : RemoteHostMessage

    data class Cursor(val cursor: RemoteCursorState) : RemoteHostMessage

    data class PrivacyState(val state: RemotePrivacyState) : RemoteHostMessage

    /**
     * ControlReady and ControlUnavailable both carry an inputEpoch, so a receiver can match either
     * outcome to the same epoch.
     */
    data class ControlReady(val inputEpoch: Long) : RemoteHostMessage

    data class ControlUnavailable(
        val inputEpoch: Long,
        val reason: String,
    ) : RemoteHostMessage

    data class AgentContext(
        val context: RemoteAgentContext?,
    ) : RemoteHostMessage
}
