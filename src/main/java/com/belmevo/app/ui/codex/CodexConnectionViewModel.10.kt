package com.belmevo.app.ui.codex

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexIncludeResult
import com.belmevo.app.data.model.CodexSidebarAction
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class CodexConnectionViewModel(
    private val api: QuanemexCloudAPI,
    private val listSync: CodexSessionListSync,
    private val agentDisplayMode: AgentDisplayMode,
    private val engine: String,
) : ViewModel() {

    private enum class CatalogAdmission {
        Applied,
        Held,
        Dropped,
    }

    private data class CodexSessionRefreshResult(
        val success: Boolean,
        val includeResult: CodexIncludeResult? = null,
    )

    private var heartbeatJob: Job? = null

    private var retryJob: Job? = null

    private var workBridgeChanged: Boolean = false

    private val _sessions = MutableStateFlow<List<CCSession>>(emptyList())

    private val _openSession = MutableStateFlow<CCSession?>(null)

    /**
     * Identity counter for the open session. Bumped on every new-session entry and whenever the
     * open session is replaced by one with a different key.
     */
    private val _openSessionIdentity = MutableStateFlow(0L)

    private val foregroundObserver = object : DefaultLifecycleObserver {}

    /** Renames a session and publishes the updated session on success. */
    suspend fun renameSession(
        session: CCSession,
        title: String,
    ): Result<CCSession> {
        // A failure is returned in the Result and leaves the list, the open session and the list
        // sync untouched.
        return runCatching { api.renameCodexSession(session, title) }.onSuccess { updated ->
            publishUpdatedSession(updated)
            listSync.notifyLocalChange()
        }
    }

    /**
     * Applies a sidebar action to a session and publishes the updated session on success.
     */
    suspend fun mutateSession(
        session: CCSession,
        action: CodexSidebarAction,
    ): Result<CCSession> {
        return runCatching { api.mutateCodexSession(session, action) }.onSuccess { updated ->
            publishUpdatedSession(updated)
            listSync.notifyLocalChange()
        }
    }

    /** Reflect an updated session in the session list and, if it is open, in the open session. */
    private fun publishUpdatedSession(updated: CCSession) {
        // Replaces in place and keeps list order; a session whose key is not already listed is not
        // added.
        _sessions.value = _sessions.value.map { existing ->
            if (existing.key == updated.key) updated else existing
        }
        // A same-key replacement, so the open-session identity is kept and the new-page attempt is
        // not cleared.
        if (_openSession.value?.key == updated.key) replaceOpenSession(updated)
    }

    /**
     * Opens a `state="new"` pseudo-session for [cwd] in the current work context. Does nothing
     * while the work bridge has changed or when there is no work context.
     */
    fun openNewSession(
        cwd: String,
        forInstall: Boolean = false,
        restoringAttempt: String? = null,
    ) {
        // Both guards run before any side effect, so an early return leaves attempts, drafts and
        // the auto-send as they were.
        if (workBridgeChanged) return
        val ctx = workContext() ?: return
        CodexNewPageAttempts.open(restoringAttempt)
        // Outside the install path, a pending Codex auto-send is dropped.
        if (!forInstall) {
            val currentAutoSend = agentDisplayMode.pendingAutoSend.value
            // A pending auto-send for any other engine is kept.
            if (currentAutoSend?.engine == "codex")
                agentDisplayMode.consumeAutoSend()
        }
        agentDisplayMode.beginCodexDraft(cwd)
        agentDisplayMode.markSessionGone(engine)
        // Bumped on every entry, even when the open session is already a new-session entry.
        _openSessionIdentity.value++
        // Display the last path segment of cwd, or cwd itself when that segment is empty.
        val name = cwd.substringAfterLast('/').ifEmpty { cwd }
        _openSession.value = CCSession(
            id = "new",
            title = name,
            state = "idle",
            cwd = cwd,
            cwdRaw = cwd,
            sortTs = 0,
            null,
            workDeviceId = ctx.workDeviceId,
        )
    }

    /**
     * Publish [session] as the open session. A session with a different key bumps the
     * open-session identity and clears the current new-page attempt.
     */
    private fun replaceOpenSession(session: CCSession) {
        // Identity changes only when the key differs, so a rename or sidebar action on the open
        // session republishes it under the same identity.
        if (_openSession.value?.key != session.key) {
            _openSessionIdentity.value++
            CodexNewPageAttempts.open(null)
        }
        _openSession.value = session
    }

    override fun onCleared() {
        heartbeatJob?.cancel()
        retryJob?.cancel()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(foregroundObserver)
        super.onCleared()
    }
}
