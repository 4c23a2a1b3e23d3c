package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class CursorConnectionViewModel(
    internal val api: QuanemexCloudAPI,
    private val keyStore: E2EKeyStore,
    private val prefs: PreferencesManager,
    internal val store: CursorSessionStore,
) : ViewModel() {

    private var archiveGen: String? = null

    private var localFloor: Long? = null

    internal val _state = MutableStateFlow<CursorSessionState?>(null)

    private val seenContentSessions: MutableSet<String> = mutableSetOf()

    private val _paperLoading = MutableStateFlow(false)

    internal val _error = MutableStateFlow<String?>(null)

    internal val streamStates: MutableMap<String, CursorSessionState> = mutableMapOf()

    /** Generation token; a restore started under an older generation must not publish. */
    @Volatile
    internal var streamGeneration = 0L

    private val restoredPaperSessions: MutableSet<String> = mutableSetOf()

    internal suspend fun restoreCachedPaper(session: CursorSession) {
        // Without a storage user id nothing is restored.
        val userId = api.currentUserIdForStorage() ?: return
        // Captured before any suspension so the check after awaiting can detect a session switch.
        val gen = streamGeneration
        // Ensure the session key first so protected frames can be decrypted. Only when encryption
        // is required, and never for a provisional id that is not a real session.
        val keyReady = if (prefs.e2eProtectionRequired && !CursorNewSessionAdoptPolicy.isProvisional(session.id)) {
            // Started before the disk read so the key fetch overlaps it; awaited only after the
            // frames are loaded.
            viewModelScope.async {
                keyStore.ensureSessionKey(api, "cursor", session.id)
            }
        } else {
            null
        }
        val window = withContext(Dispatchers.IO) {
            store.newestFrames(userId, session.id, 1000)
        }
        val frames = window.frames
        try {
            keyReady?.await()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as an error; any other failure sets
            // the error and publishes nothing.
            throw e
        } catch (e: Exception) {
            _error.value = e.message
            return
        }
        // A switch away bumped the generation; do not apply this stale restore to the new session.
        if (gen != streamGeneration) return
        val displayable = readableCachedPrefix(frames, session.id)
        if (session.id == executionTargetId()) {
            // Floor and archive generation are taken only from the execution target's window.
            localFloor = window.floor
            archiveGen = window.gen
        }
        val restored = displayable
        // The key joins user and session ids, so the same session id under another user is tracked
        // separately.
        if (restored.isNotEmpty()) restoredPaperSessions.add("$userId|${session.id}")
        streamStates[session.id] = foldFrames(CursorSessionState(session = session), restored)
        publishStreams()
        if (streamStates[session.id]?.transcript.orEmpty().isNotEmpty()) {
            seenContentSessions.add(session.id)
        }
        // Loading is shown only while awaiting first content, and never for a provisional session target.
        _paperLoading.value = !(_state.value?.transcript?.isNotEmpty() == true ||
            CursorNewSessionAdoptPolicy.isProvisional(session.id))
    }
}
