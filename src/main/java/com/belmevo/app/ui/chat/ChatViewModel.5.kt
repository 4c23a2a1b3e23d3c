package com.belmevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.ChatPaperKeyRow
import com.belmevo.app.data.model.ChatMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val chatMessageDao: ChatMessageDao = AppDatabase.get(application).chatMessageDao()
    private val connectionMode: StateFlow<String> = MutableStateFlow(LR_INITIAL)
    private val activeSessionKey: StateFlow<String> = MutableStateFlow(AppPreferences.getActiveSessionKey(application))
    private val paperBounds = MutableStateFlow(ChatPaperBounds())
    private var paperWindowJob: Job? = null

    // Upper bound on the backward pages read while looking for a stored prompt.
    private val maxLookupPages = 20

    suspend fun locateStoredPrompt(id: String): Boolean {
        val generation = paperSelection()
        val mode = connectionMode.value
        val session = activeSessionKey.value
        if (currentPaperWindow()?.rows?.any { it.messageId == id } == true) return true

        val target = chatMessageDao.getMessage(mode, session, id) ?: return false
        val older = chatMessageDao.keysBefore(
            mode,
            session,
            target.timestamp,
            target.messageId,
            12
        )
        // Asking for one more than 12 shows whether more rows follow. With 13 rows back, the upper
        // key is the 12th; with 12 or fewer, the window stays open-ended upward.
        val newer = chatMessageDao.keysAfter(
            mode,
            session,
            target.timestamp,
            target.messageId,
            12 + 1
        )
        // The DAO reads suspend, so the mode or session may have changed meanwhile; a changed
        // selection discards these keys rather than applying them to the wrong conversation.
        if (paperSelection() != generation) return false

        paperWindowJob?.cancel()
        paperBounds.value = ChatPaperBounds(
            generation = generation,
            lowerKey = older.lastOrNull()?.paperKey ?: target.paperKey,
            upperKey = if (newer.size > 12) {
                newer[12 - 1].paperKey
            } else {
                null
            }
        )
        awaitPaperWindow(generation) { window ->
            window.rows.any { it.messageId == id }
        }
        // False when the selection changed while waiting, even if the row was found.
        return paperSelection() == generation
    }

    suspend fun movePaperToOldestStored() {
        val generation = paperSelection()
        val mode = connectionMode.value
        val session = activeSessionKey.value
        currentPaperWindow()?.takeIf { it.hasOlderLocal } ?: return
        // A Long.MIN_VALUE timestamp starts the read before every stored row. 81 keys show whether
        // more than 80 exist.
        val newer = chatMessageDao.keysAfter(
            mode,
            session,
            Long.MIN_VALUE,
            "",
            80 + 1
        )
        val first = newer.firstOrNull() ?: return
        if (paperSelection() != generation) return
        paperWindowJob?.cancel()
        paperBounds.value = ChatPaperBounds(
            generation = generation,
            lowerKey = first.paperKey,
            upperKey = if (newer.size > 80) {
                newer[80 - 1].paperKey
            } else {
                null
            }
        )
        // Returns once the window starts at the oldest stored row and reports nothing older.
        awaitPaperWindow(generation) {
            it.rows.firstOrNull()?.messageId == first.messageId &&
                !it.hasOlderLocal
        }
    }

    /**
     * Looks backward from the oldest loaded row, one page of stored user rows
     * at a time, for the nearest row that has a prompt label.
     */
    suspend fun storedPromptBeforeWindow(): QuanemexCloudPromptLookup.Found? {
        val generation = paperSelection()
        val mode = connectionMode.value
        val session = activeSessionKey.value
        var cursor = currentPaperWindow()?.rows?.firstOrNull()?.paperKey ?: return null
        // At most 20 pages of 100, so no more than 2,000 user rows are scanned.
        repeat(maxLookupPages) {
            val page = chatMessageDao.userRowsBefore(
                mode,
                session,
                cursor.timestamp,
                cursor.id,
                100
            )
            if (paperSelection() != generation) return null
            page.firstNotNullOfOrNull { entity ->
                QuanemexCloudPromptPolicy.promptLabel(entity)?.let {
                    QuanemexCloudPromptLookup.Found(entity.messageId, it)
                }
            }?.let { return it }
            // A partial page means no older rows are stored.
            if (page.size < 100) return null
            cursor = page.last().paperKey
        }
        return null
    }

    /**
     * Duplicate ids are queried once, in chunks of at most 500 ids per query. Ids with no stored
     * row are absent from the map.
     */
    internal suspend fun storedRows(
        mode: String,
        session: String,
        ids: Collection<String>
    ): Map<String, ChatMessage> =
        ids.distinct()
            .chunked(500)
            .flatMap { chatMessageDao.getMessagesByIds(mode, session, it) }
            .associateBy { it.messageId }
}
