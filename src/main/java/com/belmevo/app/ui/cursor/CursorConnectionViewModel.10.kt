package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@HiltViewModel
class CursorConnectionViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val keyStore: E2EKeyStore,
    private val prefs: PreferencesManager,
    private val store: CursorSessionStore,
) : ViewModel() {
    private val _sessions = MutableStateFlow<List<CursorSession>>(emptyList())
    private val _error = MutableStateFlow<String?>(null)
    private val _requests = MutableStateFlow<List<CursorControlRequest>>(emptyList())
    private val _officialModels = MutableStateFlow<List<CursorOfficialModel>>(emptyList())
    private val connectionReducer = CursorConnectionReducer()
    private val restoredPaperSessions = mutableSetOf<String>()

    /**
     * Seed `_officialModels` from the cached catalog so the picker
     * shows last-known rows before a fresh fetch resolves. Only applied
     * while no models are loaded yet.
     */
    private suspend fun loadCachedModels() {
        val raw = prefs.getCursorModelsCache() ?: return
        // A malformed cache parses to an empty list and is ignored.
        val parsed = try {
            CursorModelCatalogPolicy.parseRows(JSONArray(raw))
        } catch (e: Throwable) {
            emptyList()
        }
        // Cache only seeds an empty list, so a fresh catalog that landed first is never replaced
        // by stale rows; an empty parse changes nothing.
        if (parsed.isNotEmpty() && _officialModels.value.isEmpty()) {
            _officialModels.value = parsed
        }
    }

    /**
     * Only id and label are cached.
     */
    private suspend fun persistCatalog(models: List<CursorOfficialModel>) {
        val arr = JSONArray()
        for (m in models) {
            arr.put(
                JSONObject()
                    .put("id", m.id)
                    .put("label", m.label)
            )
        }
        prefs.setCursorModelsCache(arr.toString())
    }

    /**
     * Inbox refresh — loads pending requests, marks sessions that have
     * inline requests as needing input, and reduces the encrypted frames
     * addressed to the current execution target.
     */
    private fun refreshInbox() = viewModelScope.launch {
        val resp = try {
            api.getCursorInbox()
        } catch (e: Throwable) {
            return@launch
        }
        // Reached only after a successful fetch; a failed request leaves the phase, requests and
        // sessions untouched.
        connectionReducer.recordServerEvidence()
        publishConnectionPhase()
        val arr = resp.optJSONArray("requests") ?: JSONArray()
        _requests.value = buildList {
            for (i in 0 until arr.length()) {
                parseInboxRequest(arr.optJSONObject(i))?.let(::add)
            }
        }
        // Blank session ids are dropped so they never mark a session as needing input.
        val inboxSessionIds = _requests.value.map { it.sessionId }.filter { it.isNotBlank() }.toSet()
        if (inboxSessionIds.isNotEmpty()) {
            _sessions.value = _sessions.value.map { s ->
                if (s.supportsInlineRequests && s.id in inboxSessionIds) s.copy(phase = CursorSessionPhase.NEEDS_INPUT) else s
            }
        }
        // Without a target, requests are still published but no frames are reduced.
        val target = executionTargetId().ifBlank { null } ?: return@launch
        // When protection is required, the session key must exist before frames are reduced;
        // failure surfaces an error and skips reduction.
        if (prefs.e2eProtectionRequired) {
            try {
                keyStore.ensureSessionKey(api, "cursor", target)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.message ?: "Cursor session key unavailable"
                return@launch
            }
        }
        val stored = buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Only frames for the current target with an encrypted payload are reduced; other
                // entries stay in the request list only.
                if (o.optString("sessionId") != target) continue
                val payload = o.optJSONObject("encryptedPayload") ?: continue
                add(CursorStoredFrame(0, payload))
            }
        }
        reduceFrames(stored)
    }

    /**
     * Take the user into a session by id. Known sessions are selected
     * directly; otherwise the session list is fetched first. Provisional
     * ids only restore a locally stored draft and are never sent to the backend.
     */
    fun openSessionId(sessionId: String) = viewModelScope.launch {
        enter()
        if (CursorNewSessionAdoptPolicy.isProvisional(sessionId)) {
            // With no stored user id there is no draft, and nothing is selected.
            val draft = api.currentUserIdForStorage()?.let { userId ->
                store.loadDraft(userId, sessionId)
            }
            if (draft != null) {
                select(
                    CursorDraftRestorePolicy.restore(
                        CursorSession.restored(sessionId, ""),
                        draft,
                    ),
                )
            }
            return@launch
        }
        val existing = _sessions.value.find { it.id == sessionId }
        if (existing != null) {
            select(existing)
            return@launch
        }
        // A failed fetch leaves the selection unchanged; if the id is still unknown afterwards,
        // nothing is selected.
        val resp = try {
            api.getCursorSessions()
        } catch (e: Throwable) {
            return@launch
        }
        val decoded = decodeSessions(resp)
        applySessionList(decoded, CursorSidebarSyncPolicy.ListFetchReason.ENTER)
        _sessions.value.find { it.id == sessionId }?.let(::select)
    }

    fun hasRestoredPaper(session: String): Boolean =
        restoredPaperSessions.contains("${api.currentUserIdForStorage()}|$session")

    companion object
}
