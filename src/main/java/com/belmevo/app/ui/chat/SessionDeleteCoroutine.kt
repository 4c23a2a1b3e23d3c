package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class SessionDeleteCoroutine(
    private val onDelete: suspend (String) -> String?,
    private val session: ChatGatewaySession,
    private val actionError: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Every run overwrites actionError, so a success clears an earlier error.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The delete callback returns an error message, or null on success.
        actionError.value = onDelete(session.key)
    }
}
