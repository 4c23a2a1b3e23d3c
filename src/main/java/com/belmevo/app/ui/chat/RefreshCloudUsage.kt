/*
 * Does nothing outside cloud mode. In cloud mode it refreshes Mac agent usage, then grok and
 * cursor usage, passing true to both.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.ui.cursor.CursorConnectionViewModel
import com.belmevo.app.ui.grok.GrokChatViewModel

fun refreshCloudUsage(
    isCloudMode: Boolean,
    viewModel: ChatViewModel,
    grokViewModel: GrokChatViewModel,
    cursorViewModel: CursorConnectionViewModel
) {
    if (!isCloudMode) return
    viewModel.refreshMacAgentUsage()
    grokViewModel.refreshUsage(true)
    cursorViewModel.refreshUsage(true)
}
