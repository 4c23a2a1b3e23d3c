package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentConnectLifecyclePolicy
import com.belmevo.app.ui.cc.AgentConnectSurface
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.util.L10n
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

@HiltViewModel
class CursorConnectionViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val displayMode: AgentDisplayMode,
    private val keyStore: E2EKeyStore,
    private val prefs: PreferencesManager,
    private val store: CursorSessionStore,
) : ViewModel() {

    private val connectionReducer = CursorConnectionReducer()
    private val _phase = MutableStateFlow<CursorConnectionPhase>(CursorConnectionPhase.Syncing)

    private val _sessions = MutableStateFlow<List<CursorSession>>(emptyList())
    private val _capabilities = MutableStateFlow<CursorCapabilities>(CursorCapabilities.Unsupported)
    private val _runtimeKind = MutableStateFlow<String?>(null)
    private val _canCreateTask = MutableStateFlow(false)
    private val _selected = MutableStateFlow<CursorSession?>(null)
    private val _state = MutableStateFlow<CursorSessionState?>(null)
    private val _loading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _firstLoadDone = MutableStateFlow(false)
    private val _everBound = MutableStateFlow(false)

    private val _officialModels = MutableStateFlow<List<CursorOfficialModel>>(emptyList())
    private val _selectedModelId = MutableStateFlow<String?>(null)
    private var selectedSourceDeviceId: String = ""

    /**
     * Refresh the selected runtime's capability snapshot and its bridge status.
     * A failure is recorded on the connection reducer instead of being thrown.
     */
    private suspend fun probeNow() {
        try {
            val st = api.getCursorStatus()
            // Falls back to the "selected" key when "selectedRuntime" is absent.
            val dev0: JSONObject? = st.optJSONObject("selectedRuntime") ?: st.optJSONObject("selected")
            connectionReducer.record(st)
            publishConnectionPhase()
            _capabilities.value = CursorCapabilities.fromJson(dev0?.optJSONObject("capabilities"))
            _runtimeKind.value = dev0?.optString("runtimeKind")?.takeIf { it.isNotBlank() }
                ?: if (st.optJSONObject("local")?.has("desktopStatus") == true) "desktop" else null
            // Both conditions are required; a null canCreate counts as false.
            _canCreateTask.value = connectionReducer.phase.canBrowseTasks && _capabilities.value.canCreate == true
            displayMode.setCursorCapabilityRevision(_capabilities.value.revision)
            // An empty string stands for no selected device.
            selectedSourceDeviceId = st.stringOrNull("selectedDeviceId") ?: ""
            dev0?.optString("e2eBridgeEpoch")?.takeIf { it.isNotBlank() }?.let {
                keyStore.noteBridgeEpoch("cursor", it)
            }
            _error.value = null
            refreshModels()
            refreshUsageIfNeeded()
            // Preserve an explicit user selection; otherwise fall back to the saved
            // model, then a fast grok-4.6 model, then the first official model.
            val explicit = _selectedModelId.value
            if (explicit.isNullOrBlank()) {
                val saved = prefs.getCursorModel()
                val chosen = saved
                    ?: _officialModels.value.firstOrNull { it.id.contains("grok-4.6") && it.fast }?.id
                    ?: _officialModels.value.firstOrNull()?.id
                    ?: "cursor-grok-4.6-high-fast"
                _selectedModelId.value = chosen
            }
        } catch (ce: CancellationException) { throw ce }
        catch (_: Exception) {
            connectionReducer.recordFailure()
            publishConnectionPhase()
        }
    }

    /**
     * Probes the connection, then fetches the task list when [reason] calls for it
     * and restores the selection against the refreshed list.
     */
    private suspend fun refreshOnce(
        reason: CursorSidebarSyncPolicy.ListFetchReason = CursorSidebarSyncPolicy.ListFetchReason.ENTER
    ) {
        paintCachedList()
        // The spinner is shown only when no cached rows were painted.
        if (_sessions.value.isEmpty()) _loading.value = true
        // The connection probe runs before, and independently of, the list fetch;
        // a failed list fetch keeps the last cached list.
        probeNow()
        // Loading must be cleared before this early return, or the spinner would stay on.
        if (!CursorSidebarSyncPolicy.shouldFetchList(reason)) {
            _loading.value = false
            return
        }
        // Captured before the request so the result can be checked for staleness afterwards.
        val user = api.currentUserIdForStorage()
        val generation = store.invalidations.value
        val remote = runCatching { api.getCursorSessions() }
        // The result is applied only if the signed-in user and the store's invalidation counter
        // are unchanged since before the fetch, so a list fetched for another account or before an
        // invalidation is dropped.
        if (remote.isSuccess && user == api.currentUserIdForStorage() && generation == store.invalidations.value) {
            connectionReducer.recordServerEvidence()
            publishConnectionPhase()
            val decoded = decodeSessions(remote.getOrThrow())
            applySessionList(decoded, reason)
            refreshInbox()
            // The "new" selection is left alone, so a draft is never replaced by a restored task.
            if (_selected.value?.id != "new") {
                val wanted = _selected.value?.id ?: displayMode.currentKey("cursor").value
                // A captured or cached-list key can become stale during the async
                // fetch, so it is resolved against the current session list.
                val key = CursorSessionSelectionPolicy.restoredSessionId(wanted, _sessions.value.map { it.id })
                val row = _sessions.value.firstOrNull { it.id == key }
                // A different id goes through a full select. The same id with changed row data
                // only swaps the row into the selection and state.
                if (row != null && _selected.value?.id != row.id) {
                    select(row)
                } else if (row != null && _selected.value != row) {
                    _selected.value = row
                    _state.value = _state.value?.copy(session = row)
                }
            }
        }
        // An error is shown only when there is no list to fall back on, and never for
        // cancellation.
        if (remote.isFailure && remote.exceptionOrNull() !is CancellationException &&
            _sessions.value.isEmpty()
        ) {
            _error.value = if (L10n.isZh())
                "\u6682\u65f6\u8bfb\u4e0d\u5230 Cursor \u4efb\u52a1\uff0c\u4e0b\u62c9\u5237\u65b0\u91cd\u8bd5\u3002"
            else "Cursor tasks could not be read. Pull down to retry."
        }
        // The persisted flag is read only while the in-memory flag is still false.
        if (!_everBound.value) _everBound.value = prefs.getCursorEverBound()
        if (_phase.value.isReady || _sessions.value.isNotEmpty()) markBound()
        _firstLoadDone.value = true
        _loading.value = false
    }

    /**
     * Returns early once bound, so the preference is written at most once per instance.
     */
    private suspend fun markBound() {
        if (_everBound.value) return
        _everBound.value = true
        prefs.setCursorEverBound(true)
    }

    // Connection surface derived from the current load, phase and session state.
    fun connectSurface(): AgentConnectSurface =
        AgentConnectLifecyclePolicy.surface(
            firstLoadDone = _firstLoadDone.value,
            reachable = _phase.value.serverReached,
            capabilitiesReady = _phase.value.isReady,
            everBound = AgentConnectLifecyclePolicy.everBound(_everBound.value, _phase.value.isReady, _sessions.value.size),
            taskCount = _sessions.value.size,
        )

    companion object
}
