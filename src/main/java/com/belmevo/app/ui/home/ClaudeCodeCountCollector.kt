package com.belmevo.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class ClaudeCodeCountCollector<T>(private val model: HomeViewModel) : FlowCollector<Int> {
    // Fetch Claude Code sessions once at least one computer is counted
    // while the Claude Code mode is shown.
    override suspend fun emit(count: Int) {
        if (count > 0 && model.agentDisplayMode.mode.value == "claudecode") {
            // The mode is named "claudecode" but the engine key passed here is "cc".
            model.fetchAndStoreSessions("cc")
        }
    }

}
