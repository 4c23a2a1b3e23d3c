package com.belmevo.app.ui.cursor

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

class CursorConnectionViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : ViewModel() {
    private companion object {
        const val SELECTED_SESSION_KEY = "cursor.selected.session.id"
    }

    private val api = QuanemexCloudAPI()
    private val store = CursorSessionStore(application)
    /**
     * The selection is restored by id from saved state. It is null when that id is no longer in
     * the store.
     */
    private val _selected = MutableStateFlow(
        savedStateHandle.get<String>(SELECTED_SESSION_KEY)?.let { identifier ->
            store.sessions.value.firstOrNull { it.id == identifier }
        }
    )
    private val _state = MutableStateFlow<CursorSessionState?>(null)
    private val _error = MutableStateFlow<String?>(null)
    private val _mergingReview = MutableStateFlow(false)
    private var mergeOwner: UUID? = null
    private var executionSession: CursorSession? = null
    private var pendingSends: List<CursorPendingSend> = emptyList()
    private val retryingIntents = mutableSetOf<String>()
    private val _continuationAcknowledged = MutableStateFlow(false)

    val isContinuationAcknowledged: StateFlow<Boolean> = _continuationAcknowledged

    val sessions: StateFlow<List<CursorSession>> = store.sessions
    val selected: StateFlow<CursorSession?> = _selected
    val state: StateFlow<CursorSessionState?> = _state
    val error: StateFlow<String?> = _error
    val isMergingReview: StateFlow<Boolean> = _mergingReview

    /**
     * Newest first. The upstream is kept for 5 seconds after the last subscriber leaves.
     */
    val cloudSessions: StateFlow<List<CursorSession>> = store.sessions
        .map { value -> value.asReversed().filter { it.agentKind != CursorAgentKind.LOCAL } }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList()
        )

    val localSessions: StateFlow<List<CursorSession>> = store.sessions
        .map { value -> value.asReversed().filter { it.agentKind == CursorAgentKind.LOCAL } }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList()
        )

    @OptIn(ExperimentalCoroutinesApi::class)
    val selectedStreams: StateFlow<List<CursorSessionStream>> = _selected
        .flatMapLatest { value ->
            val id = value?.id
            // With no selection, the list is empty.
            if (id == null) flowOf(emptyList())
            else store.streams(id).map { streams -> streams.asReversed() }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList()
        )

    private fun publishStreams() {
        val session = _selected.value ?: return
        val stored = store.streams(session.id).value
        val pending = CursorPendingOverlayPolicy.overlay(
            stored,
            pendingSends,
            session.id,
            retryingIntents
        )
        // An existing state keeps its other fields and only gets a merged transcript. Without one,
        // a fresh state is built from the pending overlay.
        _state.value = _state.value?.withTranscript(
            CursorTranscriptPolicy.merged(
                pending,
                _state.value?.transcript,
                session.id
            )
        ) ?: CursorSessionState(
            session,
            emptyList(),
            emptyList(),
            pending
        )
    }

    fun cloudSendRequest(session: CursorSession, requestId: String): CursorSendRequest {
        // Throws IllegalArgumentException for local sessions.
        require(!session.isLocal) { "Local Agents do not support cloud send requests" }
        val failedSend = pendingSends
            .lastOrNull { it.sessionId == session.id && it.requestId == requestId && it.failureMessage != null }
        val stored = failedSend?.let { send ->
            store.sendIntents(session.id).value.lastOrNull { it.id == send.intentId }
        }
        // Retrying a failed send reuses the stored intent's ids and preset rather than creating a
        // new intent, and it adds no second pending turn.
        if (stored != null)
            return CursorSendRequest(
                presetId = stored.presetId,
                requestId = pendingSendRequestId(requestId),
                intentId = stored.id,
                turnId = stored.turnId,
                clientToken = stored.id
            )
        // A new send uses one id for intent, turn and client token.
        val intentId = UUID.randomUUID().toString()
        val send = CursorSendRequest(
            presetId = session.controls.presets.firstOrNull().orEmpty(),
            requestId = pendingSendRequestId(requestId),
            intentId = intentId,
            turnId = intentId,
            clientToken = intentId
        )
        addPendingUserTurn(session.id, requestId, send.presetId, intentId)
        return send
    }

    fun setConfig(id: String, value: Any) {
        // An executing session takes precedence over the selected one.
        val session = executionSession ?: _selected.value ?: return
        if (!session.supportsRuntimeConfiguration) return
        val owner = controlOwner(session) ?: return
        deliver(owner) {
            api.setCursorConfig(owner.sessionId, owner.revision, id, value, owner.account)
        }
    }

    fun requestReview() {
        val session = executionSession ?: _selected.value ?: return
        if (!session.supportsReview) {
            _error.value = if (L10n.isZh()) "请在 Cursor 中查看代码变更。" else "Review code changes in Cursor."
            return
        }
        val owner = controlOwner(session) ?: return
        deliver(owner) { api.requestCursorScm(owner.sessionId, "review", account = owner.account) }
    }

    fun mergeReview(review: CursorReview) {
        val session = executionSession ?: _selected.value ?: return
        if (!session.supportsReview || _mergingReview.value) return
        val owner = controlOwner(session) ?: return
        // A review missing a number, head SHA or token is ignored without an error.
        val number = review.pullRequestNumber ?: return
        val head = review.expectedHeadSha ?: return
        val token = review.confirmationToken ?: return
        val operation = UUID.randomUUID()
        // Each merge gets a fresh token, so a merge that finishes late cannot clear the busy flag
        // that a newer merge has set.
        mergeOwner = operation
        _mergingReview.value = true
        deliver(owner, onFinished = {
            if (mergeOwner == operation) {
                mergeOwner = null
                _mergingReview.value = false
            }
        }) {
            api.mergeCursorReview(
                owner.sessionId,
                JSONObject()
                    .put("number", number)
                    .put("expectedHeadSha", head)
                    .put("confirmationToken", token),
                owner.account
            )
            // The review is refreshed only while this owner still holds control after the merge
            // call returns.
            if (ownsControl(owner))
                api.requestCursorScm(owner.sessionId, "review", account = owner.account)
        }
    }

    /**
     * Runs a control mutation for the given owner. Nothing runs, and failures
     * are not shown, once the owner no longer holds control; [onFinished]
     * always runs at the end.
     */
    private fun deliver(
        owner: ControlOwner,
        onFinished: () -> Unit = {},
        block: suspend () -> Unit
    ) {
        viewModelScope.launch {
            try {
                // Ownership is checked again inside the coroutine, because control can change
                // between the call and the moment the coroutine runs.
                if (!ownsControl(owner)) return@launch
                _error.value = null
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope ends the coroutine instead of
                // being shown as a delivery error.
                throw e
            } catch (error: Exception) {
                if (ownsControl(owner))
                    showTransientError(error.message ?: "Delivery unconfirmed")
            } finally {
                // This runs on success, failure, skip and cancellation, so the caller's cleanup is
                // never missed.
                onFinished()
            }
        }
    }

    fun dismissError() {
        _error.value = null
    }

    fun acknowledgeContinuationDisclosure() {
        store.acknowledgeContinuation()
        _continuationAcknowledged.value = true
    }

    private fun failedSendForRow(id: String): CursorPendingSend? {
        val session = _selected.value ?: return null
        return CursorPendingOverlayPolicy.pendingForRow(
            id,
            _state.value?.transcript.orEmpty(),
            pendingSends,
            session.id
        )
    }

    fun retryFailed(id: String) {
        val failedSend = failedSendForRow(id) ?: return
        when (failedSend.retryMode) {
            CursorSendDeliveryPolicy.Retry.REPLAY -> {
                // If the intent is already in the set, the retry is already in flight, so a second
                // tap is ignored.
                if (!retryingIntents.add(failedSend.intentId)) return
                // Published before launching so the overlay shows the row as retrying right away.
                publishStreams()
                viewModelScope.launch {
                    try {
                        dispatchPending(failedSend.intentId, retry = true)
                    } finally {
                        // Removed in finally so a failed or cancelled replay does not leave the
                        // row marked as retrying forever.
                        retryingIntents.remove(failedSend.intentId)
                        publishStreams()
                    }
                }
            }
            CursorSendDeliveryPolicy.Retry.RESEND_AS_NEW -> resendAsNew(failedSend)
            CursorSendDeliveryPolicy.Retry.NONE -> Unit
        }
    }

}
