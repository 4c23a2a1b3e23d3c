/*
 * Chooses how a message reaches a session. A writable terminal id always wins with TTY injection,
 * and session injection is used only for a UUID session id while the bridge is online.
 */
package com.belmevo.app.ui.cc

import java.util.UUID

/** True for a non-blank terminal id that does not start with "harness-". */
internal fun ccIsWritablePty(termId: String?): Boolean {
    val tid = termId?.trim().orEmpty()
    return tid.isNotEmpty() && !tid.startsWith("harness-")
}

internal fun ccMessageDispatch(
    sessionId: String,
    bridgeOnline: Boolean,
    termId: String? = null,
): CCMessageDispatch {
    if (ccIsWritablePty(termId)) return CCMessageDispatch.TtyInject
    // Any id that UUID.fromString rejects, such as "new", yields null here and falls back to
    // TtyInject.
    val resolvedSid = runCatching { UUID.fromString(sessionId) }.getOrNull()
    return when {
        sessionId == "new" -> CCMessageDispatch.TtyInject
        resolvedSid == null -> CCMessageDispatch.TtyInject
        bridgeOnline -> CCMessageDispatch.SessionInject
        else -> CCMessageDispatch.TtyInject
    }
}

internal fun ccLiveSessionSendAction(
    live: Boolean,
    controllable: Boolean,
    termId: String?,
): CCLiveSessionSendAction {
    // Live or controllable sessions inject into the trimmed terminal id, or get RebindExisting
    // when it is blank; all others get SpawnResume.
    val tid = termId?.trim().orEmpty()
    return when {
        live || controllable ->
            tid.ifEmpty { null }?.let(CCLiveSessionSendAction::Inject)
                ?: CCLiveSessionSendAction.RebindExisting
        else -> CCLiveSessionSendAction.SpawnResume
    }
}
