/*
 * Calls recoverWaitingSends for each true value and ignores every false emission.
 */
package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class WaitingSendsRecoveryCollector(
    private val model: ChatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) model.recoverWaitingSends()
    }
}
