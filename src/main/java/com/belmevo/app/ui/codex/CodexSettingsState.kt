package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CodexModelOption
import com.belmevo.app.data.model.CodexSessionSettings

/** Session settings and model catalog shown in the composer, with read/change progress. */
data class CodexSettingsState(
    val settings: CodexSessionSettings? = null,
    val catalog: List<CodexModelOption> = emptyList(),
    val fresh: Boolean = false,
    val reading: Boolean = false,
    val changing: Boolean = false,
    val message: String? = null,
    val serial: Long = 0L,
    val unresolved: Boolean = false,
) {
    /**
     * Sending waits while a change is in flight or unresolved; reading alone never blocks it.
     */
    val blocksSend: Boolean get() = changing || unresolved
}
