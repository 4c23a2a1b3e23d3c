@file:JvmName("AgentDisplayModeKt")

package com.belmevo.app.ui.cc

import com.belmevo.app.ui.cc.AgentDisplayMode.CurrentSessionRef

/** Re-selecting one cwd's item is a no-op; selecting another retires the old materialized draft. */
internal fun codexDraftSelectionInvalidates(
    previous: CurrentSessionRef?,
    key: String?,
    cwd: String?,
): Boolean = !(previous?.key == key && previous?.cwd == cwd) &&
    (key == "new" || previous?.draftToken != null)

/**
 * A started draft stays owned while its token and cwd still match and the key is either the
 * new-session marker or the session id it was adopted as.
 */
internal fun codexDraftAdoptionOwnsCurrent(
    current: CurrentSessionRef?,
    token: String,
    sessionId: String,
    cwd: String,
): Boolean = current != null &&
    current.draftToken == token &&
    current.cwd == cwd &&
    (current.key == "new" ||
        (current.adoptedFromDraft && current.key == sessionId))
