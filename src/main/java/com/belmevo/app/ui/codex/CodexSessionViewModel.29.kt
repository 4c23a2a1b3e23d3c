package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.UUID

// Queue actions of the Codex session view model: editing, deleting, closing, and steering queued or live messages.
class CodexSessionViewModel(private val api: QuanemexCloudAPI, private var sessionId: String, private val cachedPeek: CodexSessionPeek? = null, private val liveEventStreamer: LiveEventStreamer, private val cachedTitleOverride: String? = null, private val persistCachedPage: (suspend (CodexSessionPage) -> Unit)? = null, private val appPreferencesStore: AppPreferencesStore? = null) : ViewModel() {
    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    private var queueCanSteer: Boolean = false
    private val _queue = MutableStateFlow<List<CodexQueuedMessage>>(emptyList())
    private val _transientError = MutableStateFlow<String?>(null)

    fun editQueued(itemId: String, content: String) {
        viewModelScope.launch {
            // The local queue is left unchanged; only a failure is surfaced.
            runCatching { api.codexQueueEdit(sessionId, itemId, content) }
                .onFailure { _transientError.value = L10n.codexQueueActionFailed }
        }
    }

    fun deleteQueued(itemId: String) {
        // The item is removed locally before the server confirms. If the call fails it is not put
        // back, and only the error message is set.
        _queue.value = _queue.value.filter { it.id != itemId }
        viewModelScope.launch {
            runCatching { api.codexQueueDelete(sessionId, itemId) }
                .onFailure { _transientError.value = L10n.codexQueueActionFailed }
        }
    }

    fun closeQueue() {
        // The local queue is emptied at once and stays empty even if the close request fails.
        _queue.value = emptyList()
        viewModelScope.launch {
            runCatching { api.codexQueueClose(sessionId) }
                .onFailure { _transientError.value = L10n.codexQueueActionFailed }
        }
    }

    fun steerQueued(itemId: String) {
        // Without live steering, only a queued item that can resume may be steered.
        if (!queueCanSteer && _queue.value.none { it.id == itemId && it.canResume }) {
            _transientError.value = L10n.codexQueueSteerUnavailable
            return
        }
        viewModelScope.launch {
            runCatching { api.codexQueueSteer(sessionId, itemId) }
                .onFailure { _transientError.value = L10n.codexQueueActionFailed }
        }
    }

    fun steerLive(content: String) {
        // Live steering has no fallback: while queueCanSteer is false (its starting value), every
        // request is refused.
        if (!queueCanSteer) {
            _transientError.value = L10n.codexQueueSteerUnavailable
            return
        }
        viewModelScope.launch {
            // A new random id is made on each call, so two calls never share one.
            runCatching { api.codexSteerLive(sessionId, content, UUID.randomUUID().toString()) }
                .onFailure { _transientError.value = L10n.codexQueueActionFailed }
        }
    }
}
