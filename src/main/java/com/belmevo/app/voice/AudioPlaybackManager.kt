package com.belmevo.app.voice

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.belmevo.app.data.media.MediaRenewalBudget
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plays audio attachments of agent messages, remote URLs and recorded voice
 * files through a single [ExoPlayer] on the media stream.
 */
@Singleton
class AudioPlaybackManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val wsManager: UnifiedWSManager,
    /**
     * Resolves and renews remote media URLs; obtained lazily, only when a
     * remote load needs it.
     */
    private val cloudApi: Lazy<QuanemexCloudAPI>,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * With SupervisorJob, a failing renewal coroutine does not cancel the agent-message collector.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Bumped on every play request, [stop] and [release]. Async work captures
     * the value it started with and drops its result once it has changed, so a
     * superseded load never prepares or starts the player.
     */
    private var generation = 0

    private var player: ExoPlayer? = null

    /**
     * State of the current remote playback: its generation, id, source and
     * renewal budget. `null` for a recorded file or once nothing is playing.
     */
    private class RemoteLoad(val generation: Int, val id: String?, val source: String) {
        /**
         * Each load gets its own budget, so a new play request starts with a fresh renewal
         * allowance.
         */
        val budget = MediaRenewalBudget()
    }

    private var remoteLoad: RemoteLoad? = null

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /** URL (or recording file path) of the currently-loaded item, or null when idle. */
    private val _currentUrl = MutableStateFlow<String?>(null)
    val currentUrl: StateFlow<String?> = _currentUrl.asStateFlow()

    /** Id of the item currently loaded/playing. Null for ad-hoc [play] URLs
     *  (no stable id) and while idle. */
    private val _playingId = MutableStateFlow<String?>(null)
    val playingId: StateFlow<String?> = _playingId.asStateFlow()

    /**
     * The field is written by the collector on Dispatchers.Default and read by playLatest on the
     * caller's thread.
     */
    @Volatile
    private var latestAudioUrl: String? = null

    private val _hasLatest = MutableStateFlow(false)
    val hasLatest: StateFlow<Boolean> = _hasLatest.asStateFlow()

    /**
     * Loads that never produced playback. Carries the item's id (or the URL
     * for [play]) so the UI can clear a pending "loading" state.
     */
    private val _failures = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val failures: SharedFlow<String> = _failures.asSharedFlow()

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _isPlaying.value = isPlaying
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // The media item stays set on the player; only the published state is cleared.
            if (playbackState == Player.STATE_ENDED) {
                // Playback finished on its own: clear the current item.
                remoteLoad = null
                _isPlaying.value = false
                _currentUrl.value = null
                _playingId.value = null
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "playback error", error)
            val load = remoteLoad
            // Renewal is tried only for the load that is still current. Recordings played from a
            // file have no RemoteLoad, so their errors go straight to fail.
            if (load != null && load.generation == generation) {
                val status = httpStatus(error)
                // Renew the URL and retry when the load's budget allows it.
                val shouldRenew = if (status != null) {
                    load.budget.renewAfterDenied(load.source, status)
                } else {
                    load.budget.renewAfterOpaqueFailure(load.source)
                }
                if (shouldRenew) {
                    scope.launch {
                        val renewed = cloudApi.get().renewMediaUrl(load.source)
                        mainHandler.post {
                            // The renewal finished off the main thread, so recheck the generation
                            // here. A play, stop or release that arrived meanwhile wins, and this
                            // result is dropped without touching the player.
                            if (load.generation != generation) return@post
                            if (renewed != null) prepare(renewed, load.source, load.id)
                            else fail(load.id ?: load.source)
                        }
                    }
                    return
                }
            }
            // The failure key prefers the load's id, then the playing id, then the current URL. If
            // all are null, nothing is emitted.
            fail(load?.id ?: _playingId.value ?: _currentUrl.value)
        }
    }

    init {
        // Remember the newest audio attachment of any agent message for [playLatest].
        scope.launch {
            wsManager.agentMessage.collect { event ->
                val attachment = event.attachments.lastOrNull { it.isAudio() }
                if (attachment != null) {
                    latestAudioUrl = attachment.url
                    // Once true, this stays true for the life of the singleton.
                    _hasLatest.value = true
                    Log.d(TAG, "latest audio attachment: ${attachment.url}")
                }
            }
        }
    }

    /** HTTP response code of the first [HttpDataSource.InvalidResponseCodeException] in the cause chain, or null. */
    private fun httpStatus(error: PlaybackException): Int? {
        var cause: Throwable? = error
        while (cause != null) {
            // This walks the whole cause chain and returns the first match. A wrapped HTTP error
            // still yields its status.
            if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode
            cause = cause.cause
        }
        return null
    }

    /**
     * Clear playback state and report the failed load under [failureKey] so
     * observers clear the pending row.
     */
    private fun fail(failureKey: String?) {
        remoteLoad = null
        _isPlaying.value = false
        _currentUrl.value = null
        _playingId.value = null
        // With no subscriber the key is dropped. With slow subscribers and 4 keys already
        // buffered, tryEmit returns false and this key is lost.
        if (failureKey != null) _failures.tryEmit(failureKey)
    }

    /** Load [resolvedUrl] into the player and start playback, reporting
     *  [source] as the current URL. Main thread. */
    private fun prepare(resolvedUrl: String, source: String, id: String?) {
        try {
            val exo = ensurePlayer()
            exo.setMediaItem(MediaItem.fromUri(resolvedUrl))
            exo.prepare()
            exo.playWhenReady = true
            // The source is reported, not the resolved URL. That way currentUrl stays the same
            // across URL renewals of one item.
            _currentUrl.value = source
            _playingId.value = id
        } catch (e: Exception) {
            Log.e(TAG, "play failed", e)
            fail(id ?: source)
        }
    }

    /**
     * Resolve [source] to a playable URL (renewing it first when the load's
     * budget asks for it) and start it. The [RemoteLoad] is created on
     * [mainHandler] under a new [generation]; the network work runs in [scope]
     * and every player touch is posted back to [mainHandler], where it is
     * dropped if a newer request, [stop] or [release] came in meanwhile.
     */
    private fun startRemote(source: String, id: String?) {
        mainHandler.post {
            // The generation is bumped inside the post, not in the caller. That keeps it in order
            // with stop and release, which also bump it on the main thread.
            val load = RemoteLoad(++generation, id, source)
            remoteLoad = load
            // The id is published before resolving so the UI can show the row as loading. The
            // current URL is set only once prepare succeeds.
            _playingId.value = id
            scope.launch {
                val cloud = cloudApi.get()

                var url = cloud.cachedFreshMediaUrl(source)
                if (load.budget.renewBeforeFetch(url)) {
                    val renewed = cloud.renewMediaUrl(source)
                    if (renewed == null) {
                        // A failed renewal is reported only if this load is still current. A
                        // superseded load ends silently.
                        mainHandler.post { if (load.generation == generation) fail(id ?: source) }
                        return@launch
                    }
                    url = renewed
                }
                mainHandler.post {
                    if (load.generation == generation) prepare(url, source, id)
                }
            }
        }
    }

    private fun ensurePlayer(): ExoPlayer {
        // One player is reused for all items. A new one is built only after release clears it.
        player?.let { return it }
        return ExoPlayer.Builder(context).build().apply {
            // Passing true lets ExoPlayer request and abandon audio focus itself.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true,
            )
            addListener(listener)
        }.also { player = it }
    }

    /** Play an ad-hoc remote [url] over the media stream. No-op for blank input. */
    fun play(url: String) {
        // A blank URL is ignored before any generation bump, so it does not cancel the current
        // playback.
        if (url.isBlank()) return
        // Ad-hoc URLs carry no stable id; the URL itself is the source.
        startRemote(url, id = null)
    }

    /**
     * Play a recorded voice sample: an `https://` [recordingPath] goes through
     * the remote path, anything else is played as a local file. A newer
     * request always wins over an older, still-in-flight one (see [generation]).
     */
    fun playRecording(recordingId: String, recordingPath: String) {
        if (recordingPath.isBlank()) return
        if (recordingPath.startsWith("https://")) {
            startRemote(recordingPath, recordingId)
            return
        }
        mainHandler.post {
            // Every fresh play request starts its own generation — see
            // [generation]. A recorded file has no renewal path, so any
            // earlier in-flight renewal is superseded here too.

            ++generation
            remoteLoad = null
            try {
                val exo = ensurePlayer()
                exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(recordingPath))))
                exo.prepare()
                exo.playWhenReady = true
                _currentUrl.value = recordingPath
                _playingId.value = recordingId
            } catch (e: Exception) {
                Log.e(TAG, "voice_playback_failed", e)
                fail(recordingId)
            }
        }
    }

    /**
     * Play the newest audio attachment seen on any agent message. No-op if no
     * audio has arrived yet.
     */
    fun playLatest() {
        val url = latestAudioUrl
        if (url == null) {
            Log.d(TAG, "playLatest — no audio attachment yet")
            return
        }
        play(url)
    }

    /**
     * Stop playback if anything is loaded. Runs on [mainHandler], in order with
     * the play requests posted there. [remoteLoad] is cleared and [generation]
     * bumped so an in-flight renewal landing after this point cannot start
     * playback again.
     */
    fun stop() {
        mainHandler.post {
            ++generation
            remoteLoad = null
            try {
                player?.stop()
            } catch (e: Exception) {
                Log.w(TAG, "stop failed", e)
            }
            _isPlaying.value = false
            _currentUrl.value = null
            _playingId.value = null
        }
    }

    /**
     * Release the player and its listener. Posted onto [mainHandler], the
     * thread the player is created and used on.
     */
    fun release() {
        mainHandler.post {
            ++generation
            remoteLoad = null
            try {
                player?.removeListener(listener)
                player?.release()
            } catch (e: Exception) {
                Log.w(TAG, "release failed", e)
            }
            // Clearing the reference makes the next play build a new player instead of using the
            // released one.
            player = null
            _isPlaying.value = false
            _currentUrl.value = null
            _playingId.value = null
        }
    }

    companion object {
        private const val TAG = "AudioPlaybackManager"
    }
}
