package com.belmevo.app.ui.codex

private suspend fun CodexSessionViewModel.windowReadJob(
    block: suspend (() -> Boolean) -> Unit,
    session: String,
    account: String,
    revision: Int,
    generation: String,
) {
    // The guard reports whether the read still belongs to the current session, account and context.
    block {
        // Compares live values with those passed in; any mismatch makes the guard false.
        sessionId == session &&
            api.currentUserIdForStorage() == account &&
            questionContextRevision == revision &&
            CodexInterruptStore.generation == generation
    }
}
