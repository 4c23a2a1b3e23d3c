/*
 * On each availability signal, bumps the history interrupt epoch and retries history at once.
 */
package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

internal class RetryOnAvailableCollector(private val vm: CodexSessionViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) { vm.historyInterruptEpoch += 1L; vm.retryHistoryNow() }
}
