package com.belmevo.app.ui.codex

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCBridgeInfo
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Sidebar and open-session state for one engine. Every account-scoped value is reset by
 * adoptCurrentAccountCache when the account or workspace changes.
 */
class CodexConnectionViewModel(
    application: Application,
    private val agentDisplayMode: AgentDisplayMode,
    private val engine: String,
) : ViewModel() {

    private val api = QuanemexCloudAPI.getInstance(application)
    private val desktopPresenceStore = CodexDesktopPresenceStore(application)
    // Session cache is per-account: a login switch on the same VM must not show
    // the signed-out user's cached list to the new user.
    private var sessionsNamespace: String? = null
    private var workNamespace: String? = null

    private val _bridgeOnline    = MutableStateFlow(false)

    /** Last known cloud desktop_online. */
    private val _lastCloudOnline = MutableStateFlow<Boolean?>(null)

    private val _bridgeInfo      = MutableStateFlow<CCBridgeInfo?>(null)

    private val _sidebarSyncState = MutableStateFlow<CodexSidebarSyncState>(CodexSidebarSyncState.Loading)

    private val _manualRefreshState = MutableStateFlow<CodexManualRefreshState>(CodexManualRefreshState.Idle)

    private val _sessions        = MutableStateFlow<List<CCSession>>(emptyList())
    val sessions: StateFlow<List<CCSession>> = _sessions

    /** Rolling wide-fetch window. */
    private val _sessionWindow = MutableStateFlow(CodexSessionWindow())
    /**
     * Sequence of catalog reads. A live read whose seq is no longer the current
     * one when it completes is not admitted.
     */
    private var catalogReadSeq = 0L
    private var lastWideningSeq = 0L

    private enum class CatalogAdmission { Applied, Held, Dropped }

    private var windowRenewal = CodexRenewalState()
    private val _windowHeld = MutableStateFlow(false)
    /** Set when a live reload is requested while a forced refresh is still running. */
    private var pendingLiveReload = false
    /** Bumped whenever the open session gets a new identity. */
    private val _openSessionIdentity = MutableStateFlow(0L)
    private val _openSession      = MutableStateFlow<CCSession?>(null)
    val openSession: StateFlow<CCSession?> = _openSession
    private val _loading         = MutableStateFlow(false)
    private var lastResult       = BridgeProbeResult.UNREACHABLE
    private var probeGeneration  = 0L
    private var statusAccountGeneration = 0L

    /**
     * Resets account-scoped state when the current account or workspace differs from the one last
     * adopted. In-flight refreshes and unsent reloads are cancelled, and reachability and presence
     * go to offline.
     */
    internal fun adoptCurrentAccountCache() {
        val accountNamespace = api.currentUserIdForStorage()
        val workspaceNamespace = workContext()?.cacheNamespace
        // Returns early when both account and workspace are unchanged, so this is cheap to call
        // before every live reload. A change in either one resets everything below.
        if (accountNamespace == sessionsNamespace && workspaceNamespace == workNamespace) return
        sessionsNamespace = accountNamespace
        workNamespace = workspaceNamespace
        // Bumped even when only the workspace changed, so a read started under the old workspace
        // fails the generation check although the account id still matches.
        statusAccountGeneration += 1
        lastVerifiedSidebarAtMs = null
        pendingLiveReload = false
        sessionRefreshJob?.cancel()
        sessionRefreshJob = null
        _manualRefreshState.value = CodexManualRefreshState.Idle
        probeGeneration += 1
        recordServerReachability(false)
        lastServerReachAt = null
        // The previous account's liveness/control output is not the new account's evidence.
        _bridgeInfo.value = null
        // A refresh already owned by another account must not leave the shared surface marked
        // loading for this one.
        _loading.value = false
        // Shows the new account's cached list for the current workspace at once. With no cache the
        // list starts empty.
        _sessions.value = api.cachedCCSessions(engine, workContext())?.first ?: emptyList()
        // The previous account's unsent rows must not surface as this account's notices.
        unsentReload?.cancel()
        _unsentNewSessions.value = emptyList()
        // The previous account's window must not bound this account's read: adopt this
        // account's cached window.
        _sessionWindow.value = api.cachedCodexSessionWindow(workContext())
        windowRenewal = CodexRenewalState()
        _windowHeld.value = false
        // A prior account's in-flight renewal must not supplement this account.
        lastWideningSeq = catalogReadSeq
        _bridgeOnline.value = false
        _lastCloudOnline.value = null
        lastResult = BridgeProbeResult.UNREACHABLE
        _sidebarSyncState.value = CodexSidebarSyncState.Offline
        desktopPresenceStore.update(false, null)
        agentDisplayMode.markSessionGone(engine)
        // The open page belongs to the previous account.
        _openSession.value = null
        // Bumped together with clearing the page, so anything keyed on the identity treats this as
        // a different session.
        _openSessionIdentity.value += 1
    }

    private var lastVerifiedSidebarAtMs: Long? = null
    private var sessionRefreshJob: Deferred<CodexSessionRefreshResult>? = null
    private var sessionRefreshJobForce = false
    private var lastServerReachAt: Long? = null

    fun refreshSidebar() = refreshSessions(allowReconnectPull = true)

    internal fun reloadSessionsLive() {
        adoptCurrentAccountCache()
        // While a forced refresh runs, only mark the live reload as pending.
        if (sessionRefreshJobForce) sessionRefreshJob?.takeIf { it.isActive }?.let {
            pendingLiveReload = true
            return
        }
        // Captured before the launch so the check after the suspending read compares against the
        // state at request time.
        val account = sessionsNamespace
        val generation = statusAccountGeneration
        // Each live read takes a new sequence number, so when an older read finishes after a newer
        // one started, the sequence check below rejects it.
        val readSeq = ++catalogReadSeq
        viewModelScope.launch {
            try {
                val catalog = api.getCodexSessionCatalog(
                    workContext = workContext()
                )
                // The catalog is applied only if, since the read began, the account is unchanged,
                // no account or workspace adoption happened (generation), and no newer live read
                // started. When it is not Dropped, the open session is swapped for the fresh row
                // with the same key.
                if (account == api.currentUserIdForStorage() && generation == statusAccountGeneration &&
                    readSeq == catalogReadSeq &&
                    admitCatalog(catalog, readSeq, CodexRenewalSource.None) != CatalogAdmission.Dropped
                ) _openSession.value?.let { open ->
                    _sessions.value.firstOrNull { it.key == open.key }?.let { replaceOpenSession(it) }
                }
            } catch (_: Throwable) {
                // A failed live read is ignored.
            }
        }
    }
    // New-session attempts not yet sent, shown above the sidebar list.
    private val unsentStore = CodexUnsentNewSessions(application)
    private val _unsentNewSessions = MutableStateFlow<List<CodexUnsentNewSession>>(emptyList())
    val unsentNewSessions: StateFlow<List<CodexUnsentNewSession>> = _unsentNewSessions
    private var unsentReload: Job? = null
    private var unsentReconciled = false

    /** Attempt ids of the new page, only while a session is open. */
    internal fun openNewPageAttemptIds(): Set<String> =
        if (_openSession.value == null) emptySet() else CodexNewPageAttempts.ids

    /**
     * Reloads the unsent rows and reconciles them once per entry, or again while a row
     * is still creating. Does nothing while a reload runs or the app is not started.
     */
    fun reloadUnsentNewSessions(entering: Boolean = false) {
        if (entering) {
            // A new entry reconciles again.
            unsentReconciled = false
        }
        if (unsentReload?.isActive == true) return
        if (!ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        unsentReload = viewModelScope.launch {
            _unsentNewSessions.value = unsentStore.rows(openNewPageAttemptIds())
            val creatingPreservedRow = _unsentNewSessions.value.any {
                it.phase == CodexUnsentNewSession.Phase.Creating
            }
            if (unsentReconciled && !creatingPreservedRow) return@launch
            // Set before reconcile runs, so a throw from reconcile still counts as this entry's
            // reconcile unless a row is Creating.
            unsentReconciled = true
            val mutated = unsentStore.reconcile { openNewPageAttemptIds() }
            if (mutated) {
                // Show the changed rows and refresh the sidebar.
                _unsentNewSessions.value = unsentStore.rows(openNewPageAttemptIds())
                // A reconcile that changed rows can change the server list as well, so the sidebar
                // refresh is triggered only then.
                refreshSessions(allowReconnectPull = true)
            }
        }
    }

    fun openUnsentNewSession(unsent: CodexUnsentNewSession) {
        // A tap while its page is already open does nothing.
        if (unsent.id in openNewPageAttemptIds()) return
        openNewSession(unsent.cwd, attemptId = unsent.id)
    }

    fun openSession(session: CCSession) {
        agentDisplayMode.setCurrentSession(engine, session.key, session.cwd)
        replaceOpenSession(session)
    }

    fun currentControlDeviceId(): String? = api.currentControlDeviceId()
    fun controlDeviceDisplayName(deviceId: String?): String? =
        api.controlDeviceDisplayName(deviceId)
}
