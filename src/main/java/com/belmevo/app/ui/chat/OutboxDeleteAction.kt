/*
 * Deferred call that deletes the given outbox files for one account when invoked.
 */
package com.belmevo.app.ui.chat

internal class OutboxDeleteAction(
    private val viewModel: ChatViewModel,
    private val accountId: String,
    private val files: List<String>,
) {
    operator fun invoke() {
        viewModel.outbox.delete(accountId, files)
    }
}
