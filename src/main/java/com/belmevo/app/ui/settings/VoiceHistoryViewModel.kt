/*
 * Shows one voice-clip history for the signed-in account by merging a cloud history page with
 * clips held in the local vault, newest first, and exposes the list plus per-clip sync status,
 * source, dictation surface and live-input labels as state flows. An account change resets all
 * shown state, then runs rebuild() and refresh(); each vault change runs rebuild() again.
 * refresh() fetches and adopts a cloud page, saves it to the vault and calls rebuild(), which
 * reads the vault off the main thread and publishes the merged result. Each step captures the
 * account first and returns early once it has changed, and a revision counter bumped by deletes
 * makes an in-flight refresh drop its page.
 */
package com.belmevo.app.ui.settings

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.AccountVoiceVault
import com.belmevo.app.data.local.VoiceRecordingDao
import com.belmevo.app.data.model.VoiceRecording
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.VoiceClipCloudSync
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.AudioPlaybackManager
import com.belmevo.app.voice.LiveVoiceHistoryPolicy
import com.belmevo.app.voice.VoiceCaptureManager
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

@HiltViewModel
class VoiceHistoryViewModel @Inject constructor(
    internal val voiceDao: VoiceRecordingDao,
    private val voiceCapture: VoiceCaptureManager,
    internal val audioPlayback: AudioPlaybackManager,
    internal val api: QuanemexCloudAPI,
    internal val accounts: AccountSubscriptionStore,
    internal val vault: AccountVoiceVault,
    private val sync: VoiceClipCloudSync
) : ViewModel() {
    /**
     * Merged cloud and local clips, sorted by timestamp descending; written only by rebuild() and
     * the account reset.
     */
    internal val mutableEntries = MutableStateFlow<List<VoiceRecording>>(emptyList())
    val entries: StateFlow<List<VoiceRecording>> = mutableEntries.asStateFlow()

    // Per-clip cloud sync status by entry id, refreshed by rebuild().
    internal val mutableSyncStatuses = MutableStateFlow<Map<String, String>>(emptyMap())
    val syncStatuses: StateFlow<Map<String, String>> = mutableSyncStatuses.asStateFlow()

    // Source label by entry id for clips that show the live-input badge.
    internal val mutableLiveInputSources = MutableStateFlow<Map<String, String>>(emptyMap())
    val liveInputSources: StateFlow<Map<String, String>> = mutableLiveInputSources.asStateFlow()
    /**
     * Source for every id in the last adopted cloud page, including empty strings and sources
     * without the live badge; rebuild() narrows this for liveInputSources.
     */
    internal var cloudSources: Map<String, String> = emptyMap()

    // Capture source by entry id, from the cloud page and the local vault.
    internal val mutableEntrySources = MutableStateFlow<Map<String, String>>(emptyMap())
    val entrySources: StateFlow<Map<String, String>> = mutableEntrySources.asStateFlow()

    // Dictation surface by entry id, from the cloud page and the local vault.
    internal val mutableDictationSurfaces = MutableStateFlow<Map<String, String>>(emptyMap())
    val dictationSurfaces: StateFlow<Map<String, String>> =
        mutableDictationSurfaces.asStateFlow()
    internal var cloudSurfaces: Map<String, String> = emptyMap()

    /**
     * Latest user-facing error, written by several paths; a successful refresh() and a replayable
     * retry() clear it.
     */
    internal val mutableError = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = mutableError.asStateFlow()

    /**
     * False until a cloud page has been adopted for the current account; rebuild() reads it to
     * decide whether local clips are filtered against the cloud page.
     */
    internal val mutableLoaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = mutableLoaded.asStateFlow()

    val playingId: StateFlow<String?> = audioPlayback.playingId

    /**
     * Last decoded cloud page; deleteRecording() removes an id from it without waiting for a new
     * page.
     */
    internal var cloud: List<VoiceRecording> = emptyList()
    /**
     * Bumped once per successful delete so that refresh() can detect a delete that finished while
     * its request was in flight.
     */
    internal var revision = 0L
    internal var failedPlaybackId: String? = null

    init {
        viewModelScope.launch {
            // collectLatest cancels a reset and reload still running when the account changes
            // again, so only the newest account loads.
            accounts.state
                .map { it.account }
                .distinctUntilChanged()
                .collectLatest {
                    // Shown state is cleared before rebuild() so the previous account's clips
                    // never appear under the new one, and loaded drops to false so rebuild() lists
                    // every local clip until the cloud page arrives.
                    audioPlayback.stop()
                    cloud = emptyList()
                    mutableEntries.value = emptyList()
                    mutableEntrySources.value = emptyMap()
                    mutableDictationSurfaces.value = emptyMap()
                    mutableSyncStatuses.value = emptyMap()
                    mutableLoaded.value = false
                    rebuild()
                    refresh()
                }
        }
        viewModelScope.launch {
            // Any vault change, for example a finished upload or a removal, recomputes the merged
            // list.
            vault.changes.collect { rebuild() }
        }
        viewModelScope.launch {
            audioPlayback.failures.collect { clipId ->
                // Remember the failed clip so retry() can play it again.
                failedPlaybackId = clipId
                mutableError.value = "Voice clip playback failed"
            }
        }
        viewModelScope.launch {
            // Null messages are ignored, so the sync source clearing its error never hides an
            // error set elsewhere.
            sync.error.collect { message -> if (message != null) mutableError.value = message }
        }
    }

    // Decode a cloud history page and index its sources and surfaces by id.
    internal fun adoptCloud(list: JSONArray) {
        cloud = decode(list)
        // Items that are not objects or have a blank id are skipped; a missing source maps to an
        // empty string, and for duplicate ids the later item wins.
        cloudSources = (0 until list.length()).mapNotNull { i ->
            val j = list.optJSONObject(i) ?: return@mapNotNull null
            val id = j.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            id to j.optString("source")
        }.toMap()
        cloudSurfaces = (0 until list.length()).mapNotNull { i ->
            val j = list.optJSONObject(i) ?: return@mapNotNull null
            val id = j.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // optString yields the literal text "null" for a JSON null, so that text is treated as
            // absent here, as it is for sessionKey in decode().
            val surface = j.optString("surface").takeIf { it.isNotBlank() && it != "null" } ?: return@mapNotNull null
            id to surface
        }.toMap()
    }

    /**
     * Uses getJSONObject, getString and Instant.parse, so one malformed item or a non-ISO
     * recordedAt throws and the whole page is rejected in refresh()'s catch; mode defaults to
     * "cloud".
     */
    private fun decode(array: JSONArray): List<VoiceRecording> =
        (0 until array.length()).map { i ->
            val j = array.getJSONObject(i)
            VoiceRecording(
                id = j.getString("id"),
                audioPath = j.optString("url"),
                transcript = j.optString("transcript"),
                timestamp = Instant.parse(j.getString("recordedAt")).toEpochMilli(),
                durationMs = j.optLong("durationMs"),
                connectionMode = j.optString("mode", "cloud"),
                isTranscribing = false,
                targetSessionKey = j.optString("sessionKey").takeIf { it.isNotBlank() && it != "null" },
            )
        }

    /**
     * Does nothing without a user id. Filter example: before loading every local clip shows; after
     * loading, a clip in the cloud page shows, a clip absent from it still shows while pending
     * upload, and one that is neither is hidden.
     */
    internal suspend fun rebuild() {
        val account = accounts.state.value.account
        val userId = account.userId ?: return
        val local = try {
            withContext(Dispatchers.IO) {
                // Until the cloud page has loaded every local clip shows; after that
                // only clips the cloud knows or that still wait for upload.
                vault.records(userId)
                    .filter { entry -> !mutableLoaded.value || cloud.any { it.id == entry.id } || vault.pending(userId, entry) }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so an account switch under collectLatest really stops this
            // work instead of being reported as a vault failure.
            throw e
        } catch (_: Exception) {
            mutableError.value = L10n.voiceHistSaveFailed
            emptyList()
        }
        // Each hop to the IO dispatcher can outlast an account switch, so results are dropped
        // unless the account captured at the start is still current.
        if (accounts.state.value.account != account) return
        val statuses = withContext(Dispatchers.IO) {
            local.associate { clip ->
                clip.id to if (vault.pending(userId, clip)) "pending" else "synced"
            }
        }
        if (accounts.state.value.account != account) return
        mutableSyncStatuses.value = statuses
        val liveLocal = withContext(Dispatchers.IO) {
            local.mapNotNull { entry ->
                vault.source(userId, entry.id)
                    ?.takeIf { LiveVoiceHistoryPolicy.usesLiveInputBadge(it) }
                    ?.let { entry.id to it }
            }.toMap()
        }
        if (accounts.state.value.account != account) return
        val localSources = withContext(Dispatchers.IO) {
            local.mapNotNull { entry -> vault.source(userId, entry.id)?.let { entry.id to it } }.toMap()
        }
        val localSurfaces = withContext(Dispatchers.IO) {
            local.mapNotNull { entry -> vault.surface(userId, entry.id)?.let { entry.id to it } }.toMap()
        }
        if (accounts.state.value.account != account) return
        // Map addition lets local values replace cloud values for the same id.
        mutableEntrySources.value = cloudSources + localSources
        mutableDictationSurfaces.value = cloudSurfaces + localSurfaces
        mutableLiveInputSources.value = cloudSources.filterValues(LiveVoiceHistoryPolicy::usesLiveInputBadge) + liveLocal
        val visibleCloud = withContext(Dispatchers.IO) {
            // Cloud clips deleted locally stay hidden until a new page no longer lists them.
            cloud.filter { entry -> !vault.isDeleted(userId, entry.id) }
        }
        if (accounts.state.value.account != account) return
        // Local records replace cloud records with the same id and lose any transcribing flag;
        // timestamps 300, 100 and 200 come out as 300, 200, 100.
        val merged = visibleCloud.associateBy { it.id }.toMutableMap()
        for (rec in local) {
            merged[rec.id] = rec.copy(isTranscribing = false)
        }
        mutableEntries.value = merged.values.sortedByDescending { it.timestamp }
    }

    fun hasLegacy(): Boolean = vault.hasLegacy()

    /**
     * The vault work runs on the IO dispatcher; the list is rebuilt only if the account has not
     * changed, and any failure shows the save error.
     */
    fun recoverLegacy() {
        val account = accounts.state.value.account
        val userId = account.userId ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { vault.recoverLegacy(userId) }
                if (accounts.state.value.account != account) return@launch
                rebuild()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                mutableError.value = L10n.voiceHistSaveFailed
            }
        }
    }

    /**
     * The failed id is cleared in either branch; when the clip is still listed it is replayed and
     * the error cleared, otherwise a refresh is started.
     */
    fun retry() {
        val id = failedPlaybackId
        val failedClip = id?.let { targetId -> mutableEntries.value.firstOrNull { it.id == targetId } }
        failedPlaybackId = null
        if (failedClip != null) {
            mutableError.value = null
            togglePlay(failedClip)
        } else viewModelScope.launch { refresh() }
    }

    internal suspend fun refresh() {
        val account = accounts.state.value.account
        val userId = account.userId ?: return
        // Compared after each suspension; a delete in between bumps revision, so this stale page
        // is neither adopted nor saved, or not marked loaded.
        val revisionAtStart = revision
        try {
            val list = api.accountVoiceHistory(account)
            // A delete since the request started makes this page stale.
            if (accounts.state.value.account != account || revision != revisionAtStart) return
            adoptCloud(list)
            // The raw page is stored as JSON text in the vault for the account.
            withContext(Dispatchers.IO) { vault.saveCloud(userId, list.toString()) }
            if (accounts.state.value.account != account || revision != revisionAtStart) return
            // loaded is set before rebuild() so that this rebuild already applies the cloud filter
            // to local clips.
            mutableLoaded.value = true
            mutableError.value = null
            rebuild()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures for an account that is no longer current stay silent.
            if (accounts.state.value.account == account) {
                mutableError.value = L10n.voiceHistSyncFailed
            }
        }
    }

    fun togglePlay(rec: VoiceRecording) {
        // Tapping the clip that is playing stops it instead of restarting it.
        if (playingId.value == rec.id) {
            audioPlayback.stop()
            return
        }
        val account = accounts.state.value.account
        failedPlaybackId = null
        viewModelScope.launch {
            // A non-blank path without the signature marker, matched ignoring case, is played as
            // is; signed URLs go through the local copy and then a freshly requested URL.
            if (rec.audioPath.isNotBlank() && !rec.audioPath.contains("X-Amz-Signature", true)) {
                audioPlayback.playRecording(rec.id, rec.audioPath); return@launch
            }
            // Offline: a local/already-synced copy beats a signed-URL fetch.
            val userId = accounts.state.value.account.userId
            if (userId != null) {
                val local = withContext(Dispatchers.IO) { vault.localFile(userId, rec.id) }
                if (local != null) { audioPlayback.playRecording(rec.id, local.absolutePath); return@launch }
            }
            try {
                // The fresh URL is played only if the account captured before launch is still
                // current.
                val fresh = api.accountVoiceURL(rec.id, account)
                if (accounts.state.value.account != account) return@launch
                audioPlayback.playRecording(rec.id, fresh)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (accounts.state.value.account == account) {
                    mutableError.value = L10n.voiceHistAudioFailed
                }
            }
        }
    }

    fun reTranscribe(id: String) {
        viewModelScope.launch {
            // Re-transcription needs the clip in the local database; a clip found only in the
            // cloud gets the local-only error.
            if (voiceDao.getById(id) != null) voiceCapture.reTranscribe(id)
            else mutableError.value = L10n.voiceHistLocalOnly
        }
    }

    fun deleteRecording(id: String) {
        val account = accounts.state.value.account
        val userId = account.userId ?: return
        viewModelScope.launch {
            try {
                // The server delete runs first, so if it fails nothing local changes and only the
                // delete error is shown.
                api.deleteAccountVoiceClip(id, account)
                if (accounts.state.value.account != account) return@launch
                // Bumped before the vault removal so that any refresh started earlier discards its
                // page, which could still list this clip.
                revision += 1
                withContext(Dispatchers.IO) { vault.remove(userId, id) }
                if (accounts.state.value.account != account) return@launch
                cloud = cloud.filterNot { it.id == id }
                if (playingId.value == id) audioPlayback.stop()
                // rebuild() shows the removal at once, then refresh() fetches a page that reflects
                // the delete.
                rebuild()
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (accounts.state.value.account == account) {
                    mutableError.value = L10n.voiceHistDeleteFailed
                }
            }
        }
    }
}
