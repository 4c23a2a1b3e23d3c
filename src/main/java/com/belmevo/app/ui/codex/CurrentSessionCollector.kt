package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCSession
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mirrors the open session into the current-session selection, except for a "new" draft
 * that was already adopted in the same cwd.
 */
internal class CurrentSessionCollector<T>(
    private val viewModel: CodexConnectionViewModel,
) : FlowCollector<CCSession?> {
    override suspend fun emit(session: CCSession?) {
        // A null session leaves the current selection unchanged.
        session ?: return
        val currentRef = viewModel.agentDisplayMode.currentSessionRef(viewModel.engine).value
        // Re-setting here would replace the adopted thread's reference with "new" while the draft
        // is still open.
        if (session.key == "new" && currentRef?.adoptedFromDraft == true && currentRef.cwd == session.cwd) return
        viewModel.agentDisplayMode.setCurrentSession(viewModel.engine, session.key, session.cwd)
    }
}
