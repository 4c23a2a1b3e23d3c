/*
 * Private wrapper that passes the refresh flag unchanged to reloadUnsentNewSessions.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.ui.codex.CodexConnectionViewModel

private fun CodexConnectionViewModel.reloadChatUnsentNewSessions(refresh: Boolean) = reloadUnsentNewSessions(refresh)
