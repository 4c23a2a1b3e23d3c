/*
 * Private wrapper that calls loadEarlierSessions and returns its Boolean result unchanged.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.ui.codex.CodexConnectionViewModel

private suspend fun CodexConnectionViewModel.loadEarlierChatSessions(): Boolean = loadEarlierSessions()
