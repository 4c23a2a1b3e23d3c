/*
 * Restores the last session only while none is open and the emitted value is non-null and not
 * blank.
 */
package com.belmevo.app.ui.grok

import kotlinx.coroutines.flow.FlowCollector

internal class RestoreLastCollector(
    private val viewModel: GrokChatViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (viewModel._open.value == null && !value.isNullOrBlank()) {
            viewModel.restoreLast()
        }
    }
}
