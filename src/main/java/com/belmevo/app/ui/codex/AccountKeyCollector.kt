package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

/** Adopts the current account's cached sessions on each emission. */
internal class AccountKeyCollector<T>(
    private val viewModel: CodexConnectionViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // The key itself is unused; any emission, null included, re-adopts the cache.
        viewModel.adoptCurrentAccountCache()
    }
}
