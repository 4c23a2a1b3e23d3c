package com.belmevo.app.ui.pi

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.belmevo.app.data.subscription.SubscriptionAccount
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Singleton
class PiStore @Inject constructor(
    private val account: SubscriptionAccount,
    private val disk: PiPaperDisk,
) : DefaultLifecycleObserver {

    /**
     * A plain Job is not a supervisor, so one failing child cancels the whole scope.
     */
    private val scope = CoroutineScope(Job())

    private val mutable = MutableStateFlow(PiState())
    val state: StateFlow<PiState> = mutable

    // Interaction ticket; bumped when the app stops so that work started earlier can detect
    // through current(ticket) that it is stale.
    private var generation = 0L

    var pendingRef: PiSessionRef? = null

    private var pendingSetup: Pair<String, String>? = null

    /**
     * One-shot request to reopen the last session. Cleared when an attempt starts and re-armed
     * when the attempt could not finish because the device was offline.
     */
    @Volatile
    var restoreLastSession: Boolean = false

    private var recovery: Job? = null

    // Resident watch job; cancelled when the app goes to the background.
    private var watch: Job? = null

    private var foreground = false

    private suspend fun reopenLastSession(ticket: Long) {
        // True while this ticket is still current and nothing else is being opened on the device.
        fun idle(at: Long, device: String): Boolean =
            current(at) && state.value.deviceId == device &&
                state.value.ref == null && pendingRef == null && pendingSetup == null &&
                state.value.newCwd == null

        // A cached session list may be stale, so no reopen is attempted from it.
        if (!restoreLastSession || !current(ticket) || state.value.sessionsFromCache) return
        restoreLastSession = false
        val resumingSessionId = state.value.resumingSessionId
        var retrying = false
        try {
            // With no signed-in user there is no per-user storage key; the finally block still
            // clears the resume marker.
            val userId = account.userId ?: return
            val deviceId = state.value.deviceId
            if (!idle(ticket, deviceId)) return
            val saved = withContext(Dispatchers.IO) { disk.read(userId, lastSessionKey(deviceId)) }
            val sessionId = resumingSessionId
                ?: saved?.optString("sessionId")?.takeIf { it.isNotBlank() }
                ?: return
            // Only a saved session is bound to the owner epoch it was stored with.
            val ownerEpoch = if (resumingSessionId == null) saved?.optString("piOwnerEpoch") ?: "" else ""
            // A match must be writable, and when the saved entry carries an owner epoch, the
            // listed session must have the same epoch.
            val session = state.value.sessions.firstOrNull {
                it.optString("sessionId") == sessionId && !it.optBoolean("readOnly") &&
                    (ownerEpoch.isBlank() || it.optString("piOwnerEpoch") == ownerEpoch)
            }
            if (session == null) {
                // The error is shown only for an explicit resume; a saved session that is no
                // longer listed is dropped silently.
                if (resumingSessionId != null) {
                    mutable.update {
                        it.copy(
                            error = copy(
                                "\u65e0\u6cd5\u81ea\u52a8\u91cd\u65b0\u6253\u5f00\u8fd9\u4e2a\u4f1a\u8bdd\uff0c\u8bf7\u4ece\u4f1a\u8bdd\u5217\u8868\u6253\u5f00",
                                "This conversation could not be reopened automatically. Open it from the list.",
                            ),
                        )
                    }
                }
                return
            }
            // Wait at most 8000 ms for the watch to become ready, then re-check idle(), because
            // the device, ticket or an open in progress may have changed during the wait.
            val ready = withTimeoutOrNull(8000L) { state.first { it.watchReady } } != null
            if (ready && state.value.watchReady && idle(ticket, deviceId)) {
                open(session, session.optString("cwd")).join()
            } else if (resumingSessionId != null && current(ticket) && !state.value.online) {
                // Try again once the device is back online; keep the resuming marker meanwhile.
                retrying = true
                restoreLastSession = true
            }
        } finally {
            // Clear the marker only if it still names this attempt and no offline retry was armed,
            // so a newer resume request is not wiped.
            if (resumingSessionId != null && !retrying && state.value.resumingSessionId == resumingSessionId) {
                mutable.update { it.copy(resumingSessionId = null) }
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        foreground = false
        recovery?.cancel()
        recovery = null
        savePaper()
        generation += 1
        watch?.cancel()
        // Drop the connection-bound state.
        mutable.update {
            it.copy(
                online = false,
                watchReady = false,
                sessionsFromCache = false,
                sessions = emptyList(),
                ref = null,
            )
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        foreground = true
        // Reconnect only when a session was active before the app stopped.
        if (state.value.active) reconnect()
    }
}
