/*
 * Two collectors turn an open "new" draft into its real session once adoption is signalled. The
 * first swaps the connection view model's open session for the created one, and the second, keyed
 * by a draft token, has the session view model adopt the created id in place.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.flow.FlowCollector

/** Once a draft adoption is acknowledged in the same cwd, replaces the open "new" session with the adopted one. */
internal class DraftAdoptionCollector<T>(
    private val viewModel: CodexConnectionViewModel,
) : FlowCollector<AgentDisplayMode.CodexDraftAdoption?> {
    override suspend fun emit(adoption: AgentDisplayMode.CodexDraftAdoption?) {
        val open = viewModel._openSession.value ?: return
        // The adoption must be acknowledged and share the draft's cwd; otherwise the open draft
        // stays as it is.
        if (open.key != "new" || adoption == null || !adoption.acknowledged || adoption.cwd != open.cwd) return
        // A listed session with the adopted id is preferred; if none is listed, the draft is
        // copied with only its key replaced.
        viewModel._openSession.value = viewModel._sessions.value
            .firstOrNull { it.key == adoption.sessionId }
            ?: open.copy(key = adoption.sessionId)
    }
}

internal class SessionDraftAdoptionCollector(
    private val viewModel: CodexSessionViewModel,
    private val token: String,
) : FlowCollector<AgentDisplayMode.CodexDraftAdoption?> {
    override suspend fun emit(value: AgentDisplayMode.CodexDraftAdoption?) {
        if (viewModel.sessionId != "new" ||
            !codexDraftAdoptionMatches(token, viewModel.cwd, value)
        ) return
        viewModel.adoptCreatedSessionInPlace(checkNotNull(value).sessionId)
    }
}
