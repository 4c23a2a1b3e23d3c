package com.belmevo.app.ui.codex

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionCatalog
import com.belmevo.app.data.model.CodexSessionWindowRequest
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.workLoadError
import com.belmevo.app.ui.session.SessionListRefreshPolicy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class CodexConnectionViewModel(
    private val api: QuanemexCloudAPI,
    private val engine: String,
    private val agentDisplayMode: AgentDisplayMode,
    private val desktopPresenceStore: CodexDesktopPresenceStore,
) : ViewModel() {

    private enum class CatalogAdmission { Applied, Held, Dropped }

    private val _sidebarSyncState = MutableStateFlow<CodexSidebarSyncState>(CodexSidebarSyncState.Idle)
    private val _manualRefreshState = MutableStateFlow<CodexManualRefreshState>(CodexManualRefreshState.Idle)
    private var lastVerifiedSidebarAtMs: Long? = null
    private var catalogReadSeq = 0L
    private var latestOfficialReadSeq = 0L
    private var statusAccountGeneration = 0L
    private var workBridgeChanged = false

    private var sessionsNamespace: String? = null

    private val _sessionLoadError = MutableStateFlow<String?>(null)
    private val _bridgeOnline = MutableStateFlow(false)
    private val _sessions = MutableStateFlow<List<CCSession>>(emptyList())
    private val _openSession = MutableStateFlow<CCSession?>(null)
    private val _loading = MutableStateFlow(true)

    private val _windowHeld = MutableStateFlow(false)
    private var windowRenewal: CodexRenewalState? = null

    private suspend fun performSessionRefresh(
        selectDefaultIfNone: Boolean,
        forceSync: Boolean,
        request: CodexSessionWindowRequest?,
        manualFeedback: Boolean,
        backgroundRenewal: Boolean,
    ): CodexSessionRefreshResult {
        // These values are captured before any suspension so that isCurrentRead can later detect
        // an account switch or generation bump that happened while the read was in flight.
        val sessionsNamespace = this.sessionsNamespace
        val statusAccountGeneration = this.statusAccountGeneration
        val cacheNamespace = workContext()?.cacheNamespace
        val requestedPages = requestedPages()
        // A forced read that covers the full requested depth counts as a window renewal
        val source = if (forceSync && requestedPages > 1 && (request?.pages ?: 0) >= requestedPages) {
            if (backgroundRenewal) CodexRenewalSource.Background else CodexRenewalSource.Manual
        } else {
            CodexRenewalSource.None
        }
        // Every read gets a new sequence number. A forced read also raises the bar, so any read
        // begun before it becomes stale. A non-forced read begun after it still counts as current.
        val readSeq = catalogReadSeq + 1L
        catalogReadSeq = readSeq
        if (forceSync) {
            latestOfficialReadSeq = readSeq
        }
        _loading.value = true
        _sessionLoadError.value = null
        val startedAt = if (manualFeedback) SystemClock.elapsedRealtime() else 0L
        if (manualFeedback) {
            _manualRefreshState.value = CodexManualRefreshState.Refreshing
            _sidebarSyncState.value =
                if (_bridgeOnline.value) CodexSidebarSyncState.Syncing else CodexSidebarSyncState.Offline
        }
        var authoritative = true

        // Results of a stale read (other account, or superseded by a newer forced read) are ignored
        fun isCurrentRead(): Boolean =
            sessionsNamespace == api.currentUserIdForStorage() &&
                statusAccountGeneration == this.statusAccountGeneration &&
                readSeq >= latestOfficialReadSeq

        try {
            val catalog: CodexSessionCatalog = try {
                if (forceSync) {
                    api.refreshCodexSessionCatalog(workContext(), request)
                } else {
                    api.getCodexSessionCatalog(context = workContext())
                }
            } catch (e: Exception) {
                // Cancellation, non-forced failures and a bridge change are rethrown, so the cache
                // fallback never hides them.
                if (e is CancellationException || !forceSync ||
                    e.message?.contains("work_bridge_changed") == true
                ) {
                    throw e
                }
                // Fall back to the cached catalog; the result is then not authoritative
                authoritative = false
                // If the cached read also fails, the original error is the one reported.
                runCatching { api.getCodexSessionCatalog(true, workContext()) }.getOrNull() ?: throw e
            }

            // A stale result returns without touching any state, so it cannot overwrite a newer
            // read.
            if (!isCurrentRead()) {
                return CodexSessionRefreshResult(false)
            }
            val bridgeOnline = catalog.bridgeOnline
            if (forceSync) {
                noteServerReachable(bridgeOnline)
                if (!_bridgeOnline.value) {
                    _sidebarSyncState.value = CodexSidebarSyncState.Offline
                    desktopPresenceStore.update(false, null)
                }
            }
            val admission = admitCatalog(catalog, readSeq, source)
            val applied = admission == CatalogAdmission.Applied
            // This is read after admitCatalog, so it holds the list as updated by an applied
            // catalog.
            val sessions = _sessions.value
            // A held or dropped catalog means the forced read did not update the list, so it is
            // not authoritative.
            if (forceSync && !applied) {
                authoritative = false
            }
            // Only a full sidebar read stamps the verification time. Targeted includeIds reads do
            // not.
            if (forceSync && authoritative && request?.includeIds.isNullOrEmpty()) {
                lastVerifiedSidebarAtMs = SystemClock.elapsedRealtime()
            }
            if (applied && forceSync && authoritative && request?.pages != null) {
                CodexRequestedDepth.remember(
                    cacheNamespace,
                    CodexSessionWindowPolicy.rememberedPages(CodexRequestedDepth.pages(cacheNamespace), request),
                )
            }

            val openRequest = agentDisplayMode.openRequests.current("codex")
            val requested = openRequest?.let { pending -> sessions.firstOrNull { it.key == pending.key } }
            // The pending open request is consumed only when its session is in the list. Otherwise
            // it stays pending for a later refresh.
            if (openRequest != null && requested != null && agentDisplayMode.openRequests.consume(openRequest)) {
                replaceOpenSession(requested)
            } else if (selectDefaultIfNone && _openSession.value == null) {
                val currentKey = agentDisplayMode.currentKey(engine).value
                if (currentKey != null) {
                    sessions.firstOrNull { it.key == currentKey }?.let { replaceOpenSession(it) }
                }
            } else {
                // Rebind the open session to its refreshed instance
                _openSession.value?.let { open ->
                    sessions.firstOrNull { it.key == open.key }?.let { replaceOpenSession(it) }
                }
            }

            if (forceSync) {
                probe()
            }
            if (manualFeedback) {
                // Keeps Syncing visible for a minimum time, then shows the outcome for one second.
                delay(SessionListRefreshPolicy.remainingSyncingMs(SystemClock.elapsedRealtime() - startedAt))
                _manualRefreshState.value =
                    if (authoritative) CodexManualRefreshState.Success else CodexManualRefreshState.Failed
                delay(1000L)
                // Resets to Idle only if no newer refresh has since set Refreshing.
                if (_manualRefreshState.value == CodexManualRefreshState.Success ||
                    _manualRefreshState.value == CodexManualRefreshState.Failed
                ) {
                    _manualRefreshState.value = CodexManualRefreshState.Idle
                }
            }
            // includeResult is passed on only from an authoritative forced read.
            val includeResult = catalog.includeResult.takeIf { forceSync && authoritative }
            return CodexSessionRefreshResult(authoritative, includeResult)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!isCurrentRead()) {
                return CodexSessionRefreshResult(false)
            }
            val bridgeChanged = e.message?.contains("work_bridge_changed") == true
            // This is overwritten on every current failure, so any other error clears it.
            workBridgeChanged = bridgeChanged
            _sessionLoadError.value = workLoadError(bridgeChanged)
            // A renewal failure is recorded only when the window is held and this read was a
            // renewal.
            if (_windowHeld.value && source != CodexRenewalSource.None) {
                windowRenewal = CodexSessionWindowPolicy.afterRenewalFailure(
                    windowRenewal,
                    source,
                    SystemClock.elapsedRealtime(),
                )
            }
            if (forceSync) {
                probe()
            }
            if (manualFeedback) {
                delay(SessionListRefreshPolicy.remainingSyncingMs(SystemClock.elapsedRealtime() - startedAt))
                _manualRefreshState.value = CodexManualRefreshState.Failed
                delay(1000L)
                if (_manualRefreshState.value == CodexManualRefreshState.Failed) {
                    _manualRefreshState.value = CodexManualRefreshState.Idle
                }
            }
            return CodexSessionRefreshResult(false)
        } finally {
            // Only the current read clears loading, so a stale or superseded read cannot end a
            // newer read's loading state.
            if (isCurrentRead()) {
                _loading.value = false
            }
        }
    }
}
