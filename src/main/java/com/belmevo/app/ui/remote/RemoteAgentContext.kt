/*
 * Describes the engine, device, display and surface a remote request targets; validate enforces
 * wire rules through RemoteWireJson.requireWire.
 */
package com.belmevo.app.ui.remote

data class RemoteAgentContext(
    val engine: String,
    val sourceDeviceId: String,
    val displayId: String,
    val surfaceId: String,
    val sessionId: String? = null,
    val observationSequence: Long? = null,
    val resolutionId: String? = null,
    val candidateEngines: List<String>? = null,
    val canBindSession: Boolean? = null,
    val resolutionFailure: String? = null,
) {
    fun validate() {
        // The engine must be one of these five, and a candidate list can hold at most this many
        // entries.
        val engines = setOf("claude", "codex", "cursor", "grok", "computer")
        RemoteWireJson.requireWire(
            engine in engines && (observationSequence == null || observationSequence >= 0)
        )
        // A candidate list must be non-empty, duplicate-free, all known engines and include
        // engine, with no session or resolution id set.
        candidateEngines?.let { candidates ->
            RemoteWireJson.requireWire(
                candidates.isNotEmpty() &&
                    candidates.size <= engines.size &&
                    candidates.toSet().size == candidates.size &&
                    candidates.all { it in engines } &&
                    engine in candidates &&
                    sessionId == null &&
                    resolutionId == null
            )
        }
        // The resolution id must be UUID-shaped hex, in either letter case.
        resolutionId?.let { token ->
            RemoteWireJson.requireWire(
                token.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))
            )
        }
        // A null sessionId is skipped; every other id must be non-empty, at most 256 bytes by
        // RemoteWireJson.bytes, and free of control characters.
        listOfNotNull(sourceDeviceId, displayId, surfaceId, sessionId).forEach { value ->
            RemoteWireJson.requireWire(
                value.isNotEmpty() &&
                    RemoteWireJson.bytes(value) <= 256 &&
                    value.none(Char::isISOControl)
            )
        }
        // The literal "new" is rejected as a session id.
        RemoteWireJson.requireWire(sessionId != "new")
    }

    // Compares everything except the observation sequence and the resolution id.
    fun samePresentation(other: RemoteAgentContext): Boolean =
        copy(observationSequence = null, resolutionId = null) ==
            other.copy(observationSequence = null, resolutionId = null)
}
