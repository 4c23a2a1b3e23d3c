/*
 * Holds the session list, the open transcript and presence state for one screen, exposing each as
 * a read-only StateFlow over a private mutable one. The list starts from the API cache for the
 * current storage user, and refresh reloads it from the cloud. Refresh runs at construction and on
 * each later list-sync tick. Renames patch the list in place and signal the sync source. Only one
 * transcript load runs at a time, because each new load cancels the previous job. Presence is
 * handed to the shared store.
 */
package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class ClaudeCodeViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val listSync: CCSessionListSync,
    /** Shared CC bridge/cloud presence source. */
    private val presence: CcPresenceStore
) : ViewModel() {
    private val cachedSessions = api.cachedCCSessions()
    /**
     * Storage user whose list is shown; refresh compares against it to swap in another user's
     * cache.
     */
    private var sessionsNamespace = api.currentUserIdForStorage()

    /**
     * Seeded from the cache's first component, or empty when there is no cache.
     */
    private val _sessions = MutableStateFlow(cachedSessions?.first ?: emptyList())
    val sessions: StateFlow<List<CCSession>> = _sessions.asStateFlow()
    val bridgeOnline = presence.bridgeOnline
    val cloudPresence = presence.online

    /** True only when there is no cached session list to show. */
    private val _loading = MutableStateFlow(cachedSessions == null)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _transcript = MutableStateFlow<List<CCEntry>>(emptyList())
    val transcript: StateFlow<List<CCEntry>> = _transcript.asStateFlow()
    /**
     * Handle to the latest transcript load, kept so loadTranscript can cancel it before starting
     * another.
     */
    private var transcriptJob: Job? = null
    private val _transcriptLoading = MutableStateFlow(false)
    val transcriptLoading: StateFlow<Boolean> = _transcriptLoading.asStateFlow()

    /**
     * drop(1) skips the first tick, so construction reloads only through the refresh call here and
     * only later ticks reload again.
     */
    init {
        refresh()
        // The list stream's changes (a session started or renamed on the computer) reload the list.
        viewModelScope.launch { listSync.tick.drop(1).collect { refresh() } }
    }

    /** Forwards the owner's visibility to the shared presence source; see [CcPresenceStore.observe]. */
    fun observePresence(owner: Any, visible: Boolean) {
        presence.observe(owner, visible)
    }

    /** Refreshes presence and reloads the session list from the cloud. */
    fun refresh() {
        presence.refresh()
        // When the storage user has changed, show that user's cached list instead.
        val currentNamespace = api.currentUserIdForStorage()
        if (currentNamespace != sessionsNamespace) {
            sessionsNamespace = currentNamespace
            _sessions.value = api.cachedCCSessions()?.first ?: emptyList()
        }
        // Sets loading to true on every refresh, even while a cached list is already shown.
        viewModelScope.launch {
            _loading.value = true
            try {
                val (list) = api.getCCSessions()
                // Discards the result if the storage user changed during the fetch, so user A's
                // list never replaces user B's cached one.
                if (api.currentUserIdForStorage() == currentNamespace) _sessions.value = list
            } catch (_: Exception) {
                // Keep the current list on failure.
            } finally {
                // Clears loading after success and failure alike.
                _loading.value = false
            }
        }
    }

    suspend fun renameSession(session: CCSession, title: String): Result<CCSession> {
        // Failures are returned inside the Result rather than thrown, and the list changes only on
        // success.
        val result = runCatching { api.renameCCSession(session, title) }
        result.onSuccess { renamed ->
            _sessions.value = _sessions.value.map { item ->
                if (item.key == renamed.key) renamed else item
            }
            listSync.notifyLocalChange()
        }
        return result
    }

    suspend fun listDir(path: String?): QuanemexCloudAPI.CCDirListing {
        // The first non-empty source device id among the listed sessions becomes the recent-device
        // hint, or null when no session has one.
        val scopedDeviceId = _sessions.value
            .mapNotNull { it.sourceDeviceId }
            .firstOrNull { it.isNotEmpty() }
        // The policy picks the device from this hint and the current control device; no current
        // session or live computer is given.
        val resolvedDeviceId = AgentDeviceHistoryPolicy.newSessionDeviceId(
            currentSessionSourceDeviceId = null,
            recentSessionSourceDeviceId = scopedDeviceId,
            onlyLiveComputerId = null,
            currentControlDeviceId = api.currentControlDeviceId()
        )
        return api.ccListDir(path, sourceDeviceId = resolvedDeviceId)
    }

    fun currentControlDeviceId(): String? = api.currentControlDeviceId()
    fun controlDeviceDisplayName(deviceId: String?): String? = api.controlDeviceDisplayName(deviceId)

    fun loadTranscript(sessionId: String) {
        // Cancels an earlier load so its slower response cannot overwrite this session's
        // transcript.
        transcriptJob?.cancel()
        transcriptJob = viewModelScope.launch {
            _transcriptLoading.value = true
            // Clears the previous session's entries at once; on failure the transcript stays
            // empty.
            _transcript.value = emptyList()
            try {
                val entries = api.getCCTranscript(sessionId)
                if (isActive) _transcript.value = entries
            } catch (_: Exception) {
            } finally {
                // A cancelled job leaves the flag alone, since the job replacing it has already
                // set it true.
                if (isActive) _transcriptLoading.value = false
            }
        }
    }
}
