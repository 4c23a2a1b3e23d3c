/*
 * Removes each emitted value from the unconfirmed queue, writing only when the value is present,
 * so absent values publish nothing.
 */
package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class UnconfirmedRemovalCollector(private val viewModel: ChatViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (viewModel._unconfirmedQueued.value.contains(value)) {
            viewModel._unconfirmedQueued.value = viewModel._unconfirmedQueued.value - value
        }
    }
}
