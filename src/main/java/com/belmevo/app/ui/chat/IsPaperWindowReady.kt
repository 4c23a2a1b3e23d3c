package com.belmevo.app.ui.chat

// Stops waiting once the selection has moved on or the window for it is ready.
private fun ChatViewModel.isPaperWindowReady(
    window: ChatPaperWindow,
    selection: String,
    ready: (ChatPaperWindow) -> Boolean,
): Boolean = paperSelection() != selection ||
    window.selection == selection &&
    ready(window)
