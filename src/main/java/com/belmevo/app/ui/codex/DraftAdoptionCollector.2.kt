package com.belmevo.app.ui.codex

import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.flow.FlowCollector

private class DraftAdoptionCollector(
    private val viewModel: CodexSessionViewModel,
    private val token: String,
) : FlowCollector<AgentDisplayMode.CodexDraftAdoption?> {
    override suspend fun emit(value: AgentDisplayMode.CodexDraftAdoption?) {
        // Only a session still marked "new" may adopt, and only on a matching token and cwd.
        if (viewModel.sessionId != "new" ||
            !codexDraftAdoptionMatches(token, viewModel.cwd, value)
        ) return
        viewModel.adoptCreatedSessionInPlace(checkNotNull(value).sessionId)
    }
}
