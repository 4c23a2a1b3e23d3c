package com.belmevo.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

// Same refresh as for Claude Code, for Codex sessions.
internal class CodexCountCollector<T>(private val model: HomeViewModel) : FlowCollector<Int> {
    override suspend fun emit(count: Int) {
        // Unlike Claude Code, the mode name and the engine key are both "codex".
        if (count > 0 && model.agentDisplayMode.mode.value == "codex") {
            model.fetchAndStoreSessions("codex")
        }
    }
}
