package com.belmevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import kotlin.coroutines.coroutineContext
import kotlin.math.max

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        // Unstored joined rows above a follower window's newest row beyond which the
        // window snaps to the latest rows.
        private const val BIG_GAP_THRESHOLD = 2000
        // Number of newest paper keys kept when the window snaps.
        private const val BIG_GAP_WINDOW = 16

        private val CLOUD_PAGE_MODES = setOf("cloud", "myopenclaw", "myhermes")
    }

    private lateinit var wsManager: UnifiedWSManager
    private lateinit var chatMessageDao: ChatMessageDao
    private lateinit var cloudApi: QuanemexCloudAPI
    private lateinit var connectionMode: StateFlow<String>
    private lateinit var activeSessionKey: StateFlow<String>

    private lateinit var paperWindow: StateFlow<ChatPaperWindow>
    private var paperFollowsLatest: Boolean = false
    private var cloudCatchUpScope: String? = null
    private var cloudLiveRevision = 0L
    private var cloudLegacyRevision = 0L
    private lateinit var heldCloudRows: LinkedHashMap<String, ChatMessage>
    private var olderHistoryCursor: String? = null
    private var historyCursorScope: String? = null
    private lateinit var _historyEndScope: MutableStateFlow<String>

    internal fun decodeCloudHistoryRows(
        data: JSONObject, sessionKey: String, mode: String
    ): List<ChatMessage> {
        // getJSONArray and getString throw JSONException when a required field is missing.
        val arr = data.getJSONArray("messages")
        return (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            val attachmentsSource = m.optJSONArray("attachments")
            val role = m.getString("role")
            val content = QuanemexCloudPromptPolicy.storedUserContent(
                role,
                m.getString("content"),
                (attachmentsSource?.length() ?: 0) > 0
            )
            val id = m.getString("id")
            val createdAtStr = m.getString("created_at")
            val timestamp = parseIso8601ToMillis(createdAtStr)
            val attachmentsStr = attachmentsSource?.toString()
            val toolCalls = m.optJSONArray("toolCalls")?.toString()
            // Defaults to false when absent.
            val proactive = m.optBoolean("proactive")
            cloudHistoryTurn(m, ChatMessage(
                messageId = id,
                role = role,
                content = content,
                timestamp = timestamp,
                sessionKey = sessionKey,
                connectionMode = mode,
                attachments = attachmentsStr,
                toolCalls = toolCalls,
                proactive = proactive
            ))
        }
    }

    /**
     * Persists one live cloud row for the confirmed connection mode.
     *
     * When the catch-up scope equals the current history scope and the row belongs to the
     * active session, the row is held in memory instead (rows without a stable id only bump
     * the legacy revision). Otherwise it is inserted as long as the history scope is unchanged.
     */
    internal suspend fun persistCloudLiveRow(row: ChatMessage, stableId: Boolean) {
        // Captured before the insert so the row is written only if the scope is still the same at
        // write time.
        val scope = historyScope
        // The row is dropped unless its mode matches both the selected and the confirmed
        // connection mode.
        if (row.connectionMode != connectionMode.value
            || wsManager.confirmedConnectionMode.value != row.connectionMode
        ) return
        if (cloudCatchUpScope == scope && row.sessionKey == activeSessionKey.value) {
            cloudLiveRevision += 1
            if (stableId) {
                // A repeated id replaces the held row but keeps its original position in insertion
                // order.
                heldCloudRows[row.messageId] = row
            } else {
                cloudLegacyRevision += 1
            }
            return
        }

        chatMessageDao.insertHistoryIfCurrent(listOf(row)) {
            scope == historyScope
        }
    }

    /** Cursor or oldest known row id before which older cloud history is requested. */
    private suspend fun olderCloudHistoryBefore(): String? {
        val selection = activeSessionKey.value
        val mode = connectionMode.value
        olderHistoryCursor
            ?.takeIf { historyCursorScope == historyScope }
            ?.let { return it }
        // The oldest windowed row is used only when no older local rows exist; otherwise the
        // stored oldest id is used.
        val window = currentPaperWindow()
            ?.takeIf { !it.hasOlderLocal }
            ?.rows
            ?.firstOrNull()
        if (window != null) return window.messageId
        return chatMessageDao.oldestId(mode, selection)
    }

    /**
     * Lower paper key for a latest-paper follower whose window lags more than
     * BIG_GAP_THRESHOLD unstored joined rows behind its newest row, or null otherwise.
     */
    internal fun paperBigGapLower(
        selection: String,
        joined: List<ChatMessage>,
        stored: Map<String, ChatMessage>
    ): ChatPaperKey? {
        if (!paperFollowsLatest) return null
        val bounds = currentPaperBounds(selection)
        // Snapping applies only to an open-ended, unfrozen window.
        if (bounds.upper != null || bounds.frozen) return null
        val current = paperWindow.value.takeIf { it.selection == selection } ?: return null
        val lagKey = current.rows.lastOrNull()?.paperKey ?: return null
        // Only joined rows not yet stored and newer than the window's newest row count toward the
        // gap.
        val above = joined.count { stored[it.messageId] == null && it.paperKey > lagKey }
        if (above <= BIG_GAP_THRESHOLD) return null
        // Keep the newest BIG_GAP_WINDOW keys of the joined and windowed rows.
        val allKeys = buildList {
            addAll(joined.map { it.paperKey })
            addAll(current.rows.map { it.paperKey })
        }.distinct().sorted()
        // The lower key is the BIG_GAP_WINDOW-th newest distinct key. With 2500 keys it is index
        // 2484; with fewer than 16 keys it is index 0. The list is never empty because the window
        // has a last row.
        return allKeys[max(0, allKeys.size - BIG_GAP_WINDOW)]
    }

    suspend fun lookupOlderCloudPrompt(): QuanemexCloudPromptLookup {
        // Captured before any suspension so later steps can detect a scope change.
        val scope = historyScope
        val sessionKey = activeSessionKey.value
        val mode = connectionMode.value
        if (mode !in CLOUD_PAGE_MODES) return QuanemexCloudPromptLookup.HistoryStart

        val storedPrompt = storedPromptBeforeWindow()
        if (storedPrompt != null) return storedPrompt
        // The scope is checked again because the stored prompt lookup suspends.
        if (scope != historyScope) return QuanemexCloudPromptLookup.Unavailable
        if (_historyEndScope.value == scope) return QuanemexCloudPromptLookup.HistoryStart

        // With no cursor and no known oldest row, nothing can be requested.
        val initialBefore = olderCloudHistoryBefore()
            ?: return QuanemexCloudPromptLookup.Unavailable
        return QuanemexCloudPromptPolicy.lookup(initialBefore) { beforeCursor ->
            val data = cloudApi.getCloudHistoryPage(sessionKey, beforeCursor, mode)
            // Throws CancellationException if the caller was cancelled while the page request was
            // in flight.
            coroutineContext.ensureActive()
            // A scope change during the fetch throws here, so a page from an old scope is never
            // returned.
            check(scope == historyScope) { "History scope changed" }
            check(data.getString("sessionKey") == sessionKey)
            QuanemexCloudPromptPage(
                turns = decodeCloudHistoryRows(data, sessionKey, mode),
                cursor = data.optString("cursor").takeIf {
                    // A missing cursor reads as blank and a JSON null may read as the text "null".
                    // Both mean there is no further cursor.
                    it.isNotBlank() && it != "null"
                },
                hasMore = data.getBoolean("hasMore")
            )
        }
    }
}
