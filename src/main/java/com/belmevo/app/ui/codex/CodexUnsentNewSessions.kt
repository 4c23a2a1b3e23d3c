/*
 * Lists and reconciles pending Codex sends addressed to session "new" for the current storage
 * user. The rows method passes the stored records to CodexUnsentNewSessionPolicy for display. The
 * reconcile method polls each candidate's intent status on the IO dispatcher. It then switches to
 * the main thread to rekey "new:"+id to the returned thread id, delete the record and clear its
 * create slot.
 */
package com.belmevo.app.ui.codex

import android.content.Context
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.isCanonicalSessionUuid
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CodexUnsentNewSessions(
    private val context: Context,
    private val api: QuanemexCloudAPI,
    private val store: E2EPendingSendStore,
    private val keyStore: E2EKeyStore,
) {
    suspend fun rows(openPageAttemptIds: Set<String>): List<CodexUnsentNewSession> = withContext(Dispatchers.IO) {
        // With no storage user there are no records to show, so the result is empty.
        val user = api.currentUserIdForStorage() ?: return@withContext emptyList()
        CodexUnsentNewSessionPolicy.rows(store.records(user, ENGINE), openPageAttemptIds)
    }

    /**
     * The open-page ids are a function, so they are read again on the main thread after the
     * network call. Returns true if at least one record moved.
     */
    suspend fun reconcile(openPageAttemptIds: () -> Set<String>): Boolean = withContext(Dispatchers.IO) {
        val user = api.currentUserIdForStorage() ?: return@withContext false
        val candidates = store.records(user, ENGINE)
            .filter {
                it.sessionId == "new" &&
                    it.blockId !in openPageAttemptIds() &&
                    CodexUnsentNewSessionPolicy.mayHaveCreatedSession(it.deliveryState)
            }
        val preferences = CodexAtomicCreateSlot.preferences(context, user)
        var changed = false
        candidates.forEach { record ->
            val status = runCatching { api.codexIntentStatus(record.id) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull() ?: return@forEach
            // Only an acknowledged or committed intent has a thread to move to. Any other state,
            // or a failed lookup, leaves the record pending.
            if (status.state !in setOf("acknowledged", "committed")) return@forEach
            if (!isCanonicalSessionUuid(status.threadId)) return@forEach
            // Re-check the account and open pages on the main thread before moving the session.
            val moved = withContext(Dispatchers.Main.immediate) {
                // If the account changed or the page opened during the status call, the record is
                // left alone.
                if (api.currentUserIdForStorage() != user || record.blockId in openPageAttemptIds()) {
                    return@withContext false
                }
                keyStore.rekeySession("new:" + record.id, status.threadId)
                store.remove(user, ENGINE, record.id)
                CodexAtomicCreateSlot.clear(preferences, record.id)
                true
            }
            // Once any record has moved, changed stays true.
            changed = changed || moved
        }
        changed
    }

    private companion object {
        const val ENGINE = "codex"
    }
}
