package com.belmevo.app.voice

import com.belmevo.app.ui.cc.AgentDisplayMode

private const val CODEX_DRAFT_TARGET_PREFIX = "new@"

fun codexDraftVoiceTarget(token: String?): String =
    CODEX_DRAFT_TARGET_PREFIX + (token ?: "stale")

/**
 * "new@abc" gives "abc"; keys without the prefix, or a bare "new@", give null.
 */
fun codexDraftVoiceToken(targetKey: String?): String? =
    targetKey?.takeIf { it.startsWith(CODEX_DRAFT_TARGET_PREFIX) }
        ?.removePrefix(CODEX_DRAFT_TARGET_PREFIX)
        ?.takeIf { it.isNotEmpty() }

fun codexVoiceTargetMatchesCurrent(
    targetKey: String,
    current: AgentDisplayMode.CurrentSessionRef?,
): Boolean {
    val token = codexDraftVoiceToken(targetKey)
    if (token != null) {
        // A token match counts only while the session is the unsaved "new" one or was adopted from
        // that draft.
        return current != null && current.draftToken == token &&
            (current.key == "new" || current.adoptedFromDraft)
    }
    // Draft-shaped keys with no usable token, such as "new@stale" or "new@", and a bare "new"
    // never match.
    if (targetKey.startsWith(CODEX_DRAFT_TARGET_PREFIX) || targetKey == "new") return false
    return current?.key == targetKey
}

/** Notice for a rejected press: session-based modes report no live session, others a delivery failure. */
fun pressRejectionNotice(displayMode: String): VoiceCaptureManager.Notice =
    if (displayMode in setOf(
            "claudecode", "codex", "grokbuild", "cursor", "kimi", "dsh",
            "opencode", "antigravity", "pi",
        )
    ) {
        VoiceCaptureManager.Notice.NO_LIVE_SESSION
    } else {
        VoiceCaptureManager.Notice.DELIVERY_FAILED
    }
