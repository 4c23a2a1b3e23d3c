package com.belmevo.app.ui.cursor

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionAccount
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@HiltViewModel
class CursorConnectionViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val prefs: PreferencesManager,
    private val keyStore: E2EKeyStore,
) : ViewModel() {

    companion object

    private data class ControlOwner(
        val account: SubscriptionAccount,
        val generation: Long,
        val sessionId: String,
        val revision: String,
    )

    private val resending = mutableSetOf<String>()
    @Volatile
    internal var streamGeneration = 0L
    internal var pendingAccount: String? = null
    internal var executionSession: CursorSession? = null
    internal var pendingSends: List<CursorPendingSend> = emptyList()
    private var executionRevision: String? = null

    private fun resendAsNew(failed: CursorPendingSend) {
        // Resend only for the selected paper, and only once per intent at a time: add() returns
        // false while a resend of the same intent is still running.
        if (_selected.value?.id != failed.paperId || !resending.add(failed.intentId)) return
        viewModelScope.launch {
            try {
                beginSend(failed.text, attachments = failed.attachments) {
                    // The failed row is retired once its content has been queued again as a new send.
                    updatePending(failed.copy(discarded = true))
                }
            } finally {
                // Cleared even if beginSend throws, so a later resend of this intent is not
                // blocked for good.
                resending.remove(failed.intentId)
            }
        }
    }

    fun checkDelivery(id: String) {
        val send = pendingSends.firstOrNull { it.localId == id } ?: return
        reconcileLater(send.intentId)
    }

    fun discardFailed(id: String) {
        val send = failedSendForRow(id) ?: return
        if (!CursorRetryPolicy.canDiscard(send)) return
        updatePending(send.copy(discarded = true))
        // Hand the discarded content back to the composer so it can be edited and sent again.
        if (send.text.isNotBlank() || send.attachments.isNotEmpty()) {
            _composerRestore.value = CursorComposerRestore(
                send.paperId,
                send.text,
                send.intentId,
                send.attachments.map { CursorComposerRestore.attachmentToken(it) },
            )
        }
        if (send.failureReason?.contains("cursor_capability_revision_stale") == true) {
            viewModelScope.launch { refreshExecutionRevision() }
        }
    }

    fun consumeComposerRestore(restore: CursorComposerRestore) {
        // Clear only the restore that was consumed; a newer one posted meanwhile stays.
        if (_composerRestore.value == restore) _composerRestore.value = null
    }

    private suspend fun refreshExecutionRevision() {
        val targetId = executionTargetId()
            .takeUnless { it.isBlank() || CursorNewSessionAdoptPolicy.isProvisional(it) }
        // Blank or provisional ids have no server session to query, so drop the revision and probe
        // instead.
        if (targetId == null) {
            executionRevision = null
            probeNow()
            return
        }
        val generation = streamGeneration
        // A failed request or a missing session keeps the current revision.
        val response = runCatching { api.getCursorSession(targetId) }.getOrNull() ?: return
        val session = response.optJSONObject("session") ?: return
        // Drop the result if the stream or the execution target changed while it was loading.
        if (generation != streamGeneration || targetId != executionTargetId()) return
        // A session without capabilityRevision also keeps the previous value.
        session.stringOrNull("capabilityRevision")?.let { executionRevision = it }
    }

    private fun showTransientError(text: String) {
        _error.value = text
        viewModelScope.launch {
            delay(6_000L)
            // Clear only if the same text is still shown, so an older timer never wipes a newer
            // error.
            if (_error.value == text) _error.value = null
        }
    }

    private suspend fun decodeSessions(arr: JSONObject, requireComplete: Boolean = false) =
        decodeCursorSessionSnapshot(arr, keyStore, prefs, api, requireComplete)

    fun canSend(session: CursorSession): Boolean {
        // Also false when either id is null and the other is not.
        if (api.currentUserIdForStorage() != pendingAccount) return false
        if (_cliBlock.value != null) return false
        // The selected session uses the execution session's canSend when one is set.
        val e = executionSession?.takeIf { _selected.value?.id == session.id } ?: session
        return CursorComposerSendPolicy.sessionSendable(
            CursorConnectionLightPolicy.composerAcceptsInput(_phase.value),
            CursorNewSessionAdoptPolicy.isProvisional(session.id),
            session.isContinuation,
            session.capabilityRevision.isNotBlank(),
            _canCreateTask.value,
            session.isDesktop,
            e.canSend,
        )
    }

    override fun onCleared() {
        // The process lifecycle outlives this ViewModel, so the observer must be removed here.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver)
        super.onCleared()
    }
}
