package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Opens a session selected elsewhere, looking it up in the local list or from the API. */
internal class SessionSelectionCollector<T>(
    private val viewModel: CodexConnectionViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<String?> {
    override suspend fun emit(key: String?) {
        val selectedKey = key ?: return
        // "new" is a draft with no server thread to look up.
        if (selectedKey == "new") return
        // Already showing exactly this session: no stomp.
        if (viewModel._openSession.value?.key == selectedKey) return
        // Skip when the selection is just the thread the open "new" draft was adopted into
        // (same draft token, session id and cwd).
        val currentRef = viewModel.agentDisplayMode.currentSessionRef(viewModel.engine).value
        // Read before the fetch below, so the comparison uses the adoption state at emission time.
        val adoption = viewModel.agentDisplayMode.codexDraftAdoption.value
        if (viewModel._openSession.value?.key == "new" &&
            currentRef != null &&
            currentRef.key == selectedKey &&
            currentRef.adoptedFromDraft &&
            adoption?.token == currentRef.draftToken &&
            adoption?.sessionId == selectedKey &&
            adoption?.cwd == viewModel._openSession.value?.cwd
        ) return
        // Prefer the local list; the API is asked only when the key is not found there.
        val knownSession = viewModel._sessions.value.firstOrNull { it.key == selectedKey }
            ?: runCatching {
                val context = viewModel.workContext()
                // Only the session list part of the result is used.
                val sessions = viewModel.api.getCCSessions(viewModel.engine, context = context).first
                sessions.firstOrNull { it.key == selectedKey }
            }.getOrNull()
        // Re-check at apply time since the fetch above can suspend; only open when this key
        // is still the current selection.
        if (knownSession != null && viewModel.agentDisplayMode.currentKey(viewModel.engine).value == selectedKey) {
            // Opened only when the session was found and the key is still selected after the
            // fetch.
            viewModel.replaceOpenSession(knownSession)
        }
    }
}
