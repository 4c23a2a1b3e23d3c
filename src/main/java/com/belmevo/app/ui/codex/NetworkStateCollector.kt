/*
 * Turns reachability values into history retries, interrupt-epoch bumps and status updates.
 */
package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

internal class NetworkStateCollector(private val vm: CodexSessionViewModel) : FlowCollector<Boolean> {
    private var last: Boolean? = null
    /**
     * The epoch rises only on a real change after the first value; status is published on every
     * value, and a retry runs only when the policy reports restored.
     */
    override suspend fun emit(value: Boolean) { if (last != null && last != value) vm.historyInterruptEpoch += 1L; val restored = CodexHistoryOpenPolicy.phoneNetworkRestored(last, value); last = value; vm.publishHistoryOpenStatus(); if (restored) vm.retryHistoryNow() }
}
