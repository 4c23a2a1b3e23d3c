/*
 * Private wrapper that calls refreshSidebar directly and returns whatever it returns.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.ui.codex.CodexConnectionViewModel

private fun CodexConnectionViewModel.refreshChatSidebar() = refreshSidebar()
