/*
 * Click action that marks a session as pending deletion by storing it in shared state.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState

private class SessionDeleteAction(
    private val session: ChatGatewaySession,
    private val sessionToDelete: MutableState<ChatGatewaySession?>
) : () -> Unit {
    override fun invoke() {
        sessionToDelete.value = session
    }
}
