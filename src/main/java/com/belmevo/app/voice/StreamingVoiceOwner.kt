package com.belmevo.app.voice

/**
 * Identity that a streaming voice capture is bound to.
 */
data class StreamingVoiceOwner(
    val engine: String,
    val sessionKey: String,
    /** Desktop account pin; null for non-account-scoped engines. */
    val accountId: String? = null,
    /** Quick Capture contextual id when known. */
    val captureId: String? = null,
) {
    /** Whether a frame for [userId] may bind this owner; an unpinned owner accepts any account. */
    fun acceptsAccount(userId: String?): Boolean = accountId == null || accountId == userId

    /**
     * Whether engine/session/account/capture identity is sufficient for PTT to hold or arm.
     * Account-scoped Quick Capture contexts require [accountId] + [captureId].
     */
    fun isValid(): Boolean {
        // A blank session key fails for every engine, including those that otherwise always pass.
        if (sessionKey.isBlank()) return false
        // A literal "new" key is rejected for cc and codex. Unknown engines are never valid.
        return when (engine) {
            "cc", "codex" -> sessionKey != "new"
            "opencode", "pi", "dsh", "kimi", "antigravity" ->
                sessionKey != "new" && !accountId.isNullOrBlank() && !captureId.isNullOrBlank()
            "cursor", "remote", "chat", "grok" -> true
            else -> false
        }
    }

}
