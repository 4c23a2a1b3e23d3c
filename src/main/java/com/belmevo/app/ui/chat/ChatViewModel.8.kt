package com.belmevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belmevo.app.data.model.ToolCallInfo
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

class ChatViewModel(
    application: Application,
) : AndroidViewModel(application) {
    val streamingText: StateFlow<String>
    val streamingThinking: StateFlow<String>
    val thinkingActive: StateFlow<Boolean>
    val openBillingUrl: SharedFlow<String>
    val creatingCheckout: StateFlow<Boolean>
    val isWaitingForReply: StateFlow<Boolean>
    val turnQueueStatus: StateFlow<String>
    val turnObserved: StateFlow<Boolean>
    val turnNotice: StateFlow<String>
    val activeToolCalls: StateFlow<List<ToolCallInfo>>
    val quotedText: StateFlow<String>
    val pendingAttachments: StateFlow<List<PendingAttachment>>
    val composerError: StateFlow<String>
    val queuedMessageIds: StateFlow<Set<String>>

    suspend fun loadOlderCloudHistory(): Boolean {
        val scope = historyScope
        val session = activeSessionKey.value
        val mode = connectionMode.value
        val window = currentPaperWindow()
        // Older rows already stored locally are attached before any cloud fetch.
        if (window?.hasOlderLocal == true) return attachOlderLocalNow()
        val before = olderCloudHistoryBefore() ?: return false
        if (mode !in setOf("cloud", "myopenclaw", "myhermes") || _historyEndScope.value == scope) return false
        val response = cloudApi.getCloudHistoryPage(
            sessionKey = session,
            before = before,
            mode = mode,
        )
        // The fetch suspends, so a cancel or a session switch meanwhile makes this response stale.
        currentCoroutineContext().ensureActive()
        if (scope != historyScope) return false
        check(response.getString("sessionKey") == session)
        val hasMore = response.getBoolean("hasMore")
        val olderMessages = decodeCloudHistoryRows(response, session, mode)
        val nextCursor = response.optString("cursor")
            .takeIf { it.isNotBlank() && it != "null" }
        // Claiming more pages with no new rows or an unchanged cursor would refetch the same page
        // forever, so it fails instead.
        check(!hasMore || olderMessages.isNotEmpty() && nextCursor != null && nextCursor != before) {
            "History cursor did not advance"
        }
        val key = paperSelection(mode, session)
        val oldest = olderMessages.minOfOrNull { it.paperKey }
        val loaded = currentPaperWindow()
        val current = currentPaperBounds(key)
        // A frozen window keeps its bounds; otherwise the lower bound only moves to older keys.
        if (oldest != null && loaded != null && !current.frozen) {
            val resolved = current.resolved(loaded)
            val lower = resolved.lower
            if (lower != null && oldest < lower) {
                paperBounds.value = resolved.copy(lower = oldest)
            }
        }
        // A false insert result ends the load before the cursor or end marker moves.
        if (olderMessages.isNotEmpty() && !chatMessageDao.insertHistoryIfCurrent(olderMessages) { scope == historyScope }) return false
        if (scope != historyScope) return false
        if (!hasMore) _historyEndScope.value = scope
        historyCursorScope = scope
        olderHistoryCursor = nextCursor
        // Wait until the inserted rows are visible in the message flow.
        if (olderMessages.isNotEmpty()) withTimeout(15_000) {
            messages.first { currentMessages ->
                olderMessages.all { incoming -> currentMessages.any { it.id == incoming.id } }
            }
        }
        // A session switch during the wait returns false.
        return scope == historyScope
    }

    fun setQuotedText(text: String) {
        _quotedText.value = text
    }

}
