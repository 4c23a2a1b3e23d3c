package com.belmevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// This file shows part 4 of 20 of ChatViewModel. This part holds the logic that
// loads older or newer local paper pages and trims or re-anchors the paper window.
// Members used here but declared in other parts:
//   fun paperSelection(selection: String? = null, other: String? = null): String
//   fun currentPaperBounds(selection: String): ChatPaperBounds
//   private fun currentPaperWindow(): ChatPaperWindow?
//   private fun ChatPaperBounds.resolved(window: ChatPaperWindow): ChatPaperBounds
//   val paperWindow: StateFlow<ChatPaperWindow>
class ChatViewModel(app: Application) : AndroidViewModel(app) {

    fun attachOlderLocal() {
        // Only one window load runs at a time; calls during one are ignored.
        if (paperWindowJob?.isActive == true) return
        paperWindowJob = viewModelScope.launch { attachOlderLocalNow() }
    }

    private suspend fun awaitPaperWindow(selection: String, ready: (ChatPaperWindow) -> Boolean) {
        // Gives up after 5 seconds without signalling; callers still get true.
        withTimeoutOrNull(5_000) {
            paperWindow.first { window -> window.selection == selection && ready(window) }
        }
    }

    suspend fun attachOlderLocalNow(): Boolean {
        val selection = paperSelection()
        val mode = connectionMode.value
        val account = activeSessionKey.value
        val visibleWindow = currentPaperWindow() ?: return false
        val oldest = visibleWindow.rows.firstOrNull() ?: return false
        if (!visibleWindow.hasOlderLocal) return false

        val beforeBounds = currentPaperBounds(selection)
        val older = chatMessageDao.keysBefore(
            mode, account, oldest.timestamp, oldest.messageId, 80,
        )
        val olderPage = older.lastOrNull()
        if (olderPage == null) return false
        // The DAO call suspends, so the selection or bounds may have changed meanwhile; a stale
        // page is dropped rather than applied.
        if (paperSelection() != selection || currentPaperBounds(selection) != beforeBounds) return false
        // The window must still start at the same row the query was anchored on, or the new lower
        // bound would not join it.
        if (currentPaperWindow()?.rows?.firstOrNull()?.messageId != oldest.messageId) return false

        paperBounds.value = beforeBounds.resolved(visibleWindow).copy(lower = olderPage.getPaperKey())
        awaitPaperWindow(selection) { it.rows.firstOrNull()?.messageId == olderPage.messageId }
        return true
    }

    suspend fun attachNewerLocalNow(): Boolean {
        val selection = paperSelection()
        val mode = connectionMode.value
        val account = activeSessionKey.value
        val visibleWindow = currentPaperWindow() ?: return false
        val beforeBounds = currentPaperBounds(selection)
        // A null upper means the window already reaches the newest rows.
        if (beforeBounds.upper == null) return false
        val newest = visibleWindow.rows.lastOrNull() ?: return false
        // One extra key tells whether more than a full page follows.
        val newer = chatMessageDao.keysAfter(
            mode, account, newest.timestamp, newest.messageId, 81,
        )
        if (paperSelection() != selection || currentPaperBounds(selection) != beforeBounds) return false

        // Eighty-one keys back means more than a page follows, so the 80th (index 79) caps the
        // window; with 80 or fewer, upper becomes null and the window reaches the newest row.
        paperBounds.value = beforeBounds.resolved(visibleWindow).copy(
            upper = newer.takeIf { it.size > 80 }?.getOrNull(80 - 1)
                ?.getPaperKey(),
        )
        // Done once the last row moves or the window stops being detached.
        awaitPaperWindow(selection) { loaded ->
            loaded.rows.lastOrNull()?.messageId != newest.messageId || !loaded.detached
        }
        return true
    }

    fun unloadPaperHead(beforeId: String) {
        if (paperWindowJob?.isActive == true) return
        val visibleWindow = currentPaperWindow() ?: return
        val beforeIndex = visibleWindow.rows.indexOfFirst { it.messageId == beforeId }
        if (beforeIndex <= 0) return
        paperBounds.value = currentPaperBounds(visibleWindow.selection).copy(
            lower = visibleWindow.rows[beforeIndex].getPaperKey(),
        )
    }

    fun unloadPaperTail(fromId: String) {
        if (paperWindowJob?.isActive == true || paperFollowsLatest) return
        val visibleWindow = currentPaperWindow() ?: return
        val fromIndex = visibleWindow.rows.indexOfFirst { it.messageId == fromId }
        // Index 0 or missing is skipped, since cutting there would leave no rows; the row before
        // fromId becomes the new upper, dropping fromId onward.
        if (fromIndex <= 0) return
        paperBounds.value = currentPaperBounds(visibleWindow.selection).resolved(visibleWindow)
            .copy(upper = visibleWindow.rows[fromIndex - 1].getPaperKey())
    }

    fun shrinkPaperWindow(fromId: String, throughId: String?) {
        val visibleWindow = currentPaperWindow() ?: return
        val visibleRows = visibleWindow.rows
        val from = visibleRows.indexOfFirst { it.messageId == fromId }
        val through = throughId?.let { id -> visibleRows.indexOfFirst { it.messageId == id } } ?: visibleRows.lastIndex
        if (from < 0 || through < from || (from == 0 && through == visibleRows.lastIndex)) return
        // Cancels a running load so it cannot overwrite these bounds.
        paperWindowJob?.cancel()
        val bounds = currentPaperBounds(visibleWindow.selection)
        paperBounds.value = bounds.copy(
            lower = visibleRows[from].getPaperKey(),
            upper = if (through < visibleRows.lastIndex) visibleRows[through].getPaperKey() else bounds.upper,
        )
    }

    fun reanchorPaperToLatest(localAction: Boolean = false): Boolean {
        val selection = paperSelection()
        if (currentPaperBounds(selection).upper == null) return false
        paperWindowJob?.cancel()
        paperBounds.value = ChatPaperBounds(selection)
        if (localAction) _paperPinnedToLatest.tryEmit(Unit)
        return true
    }

}
