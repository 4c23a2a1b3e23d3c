package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

// Maps each goal UI state to its completed goal and forwards it downstream.
private class CompletedGoalCollector<T>(
    private val downstream: FlowCollector<CodexThreadGoal?>,
) : FlowCollector<CodexGoalUiState> {
    /**
     * One emit per state, with no filtering, so repeated goals reach downstream.
     */
    override suspend fun emit(value: CodexGoalUiState) {
        downstream.emit(value.completedGoal)
    }
}
