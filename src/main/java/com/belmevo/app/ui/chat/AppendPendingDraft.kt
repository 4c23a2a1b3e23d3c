/*
 * Moves a pending, non-blank chat draft into the chat input and then consumes it, unless a cc,
 * codex, cursor, computer or dsh session is active.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.State
import com.belmevo.app.ui.dsh.DshState

fun appendPendingDraft(
    viewModel: ChatViewModel,
    pendingDraft: State<String?>,
    ccActive: State<Boolean>,
    codexActive: State<Boolean>,
    cursorActive: State<Boolean>,
    computerActive: State<Boolean>,
    dshState: State<DshState>
) {
    val draft = pendingDraft.value?.takeIf { it.isNotBlank() } ?: return
    val blocked = ccActive.value ||
        codexActive.value ||
        cursorActive.value ||
        computerActive.value ||
        dshState.value.active
    // A blocked draft is not consumed here, so it remains pending for a later call.
    if (blocked) return
    viewModel.appendInputDraft(draft)
    viewModel.consumeChatDraft()
}
