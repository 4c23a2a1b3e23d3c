/*
 * Resumes waiting sends whenever the signal emits true, and ignores false values.
 */
package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

internal class WaitingSignalCollector(private val vm: CodexSessionViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { if (value) vm.resumeWaitingSends() }
}
