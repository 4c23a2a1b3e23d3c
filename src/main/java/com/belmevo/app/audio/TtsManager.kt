/*
 * Speaks text aloud, choosing per request between an on-device TextToSpeech voice and audio
 * fetched from a cloud endpoint, with local speech as the fallback when cloud audio is missing or
 * cannot play. Every public call posts its work to the main looper, so all mutable fields are read
 * and written only on the main thread. A generation counter, bumped by every stop, tags each
 * request; async callbacks compare their captured generation with the current one and do nothing
 * once a newer request or a stop has superseded them. The isSpeaking flow is set when a request
 * starts and cleared by stop, playback completion or error, or utterance completion.
 */
package com.belmevo.app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.remote.quanemexOrigin
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Text-to-Speech manager combining on-device voices with cloud `POST /api/tts`.
 *
 * Speaks with a local `TextToSpeech` voice first when the voice policy prefers it;
 * otherwise fetches cloud audio and falls back to local TTS if the cloud call fails.
 * Thread-safe via main-thread Handler posting.
 */
@Singleton
class TtsManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val auth: SupabaseAuth,
) {
    // ---- Public state ----

    private val _isSpeaking = MutableStateFlow(false)
    /**
     * Read-only view for observers; it is only cleared by a callback whose generation still
     * matches, so a late callback from an old request cannot clear the flag of a newer one.
     */
    val isSpeaking: StateFlow<Boolean> = _isSpeaking.asStateFlow()

    // ---- Internal state ----

    /** Monotonic generation counter – stale callbacks check before acting. */
    private var generation = 0

    /**
     * Every state change is posted here, which serializes speak, stop and all engine and player
     * callbacks on one thread without locks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cloud fetches run here; stale results are dropped by the generation check rather than by
     * cancelling the coroutine, and SupervisorJob keeps one failed fetch from cancelling the
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Created lazily on first use and then reused; localTtsReady only becomes true in its init
     * callback.
     */
    private var localTts: TextToSpeech? = null
    private var localTtsReady = false
    /**
     * The player and its backing temp file are set together and cleared together by stopInternal.
     */
    private var player: MediaPlayer? = null
    private var playerFile: File? = null

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .quanemexOrigin()
        .build()

    // ---- Public API ----

    /** Speak the given text. Stops any current speech first. */
    fun speak(
        text: String,
        isCurrent: () -> Boolean = { true },
    ) {
        // Blank input returns before anything is posted, so it does not interrupt speech already
        // in progress.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return

        mainHandler.post {
            stopInternal()
            // Captured after stopInternal has incremented the counter, so this request owns the
            // new value and every earlier callback now holds an older one.
            val gen = generation
            // Replaced per request; canSpeak calls it before each async step so the caller can
            // cancel speech that is no longer relevant.
            speechIsCurrent = isCurrent
            _isSpeaking.value = true
            speakAfterLocalReady(trimmed, gen)
        }
    }

    /** Stop current playback and invalidate pending async work. */
    fun stop() {
        // Posted like speak, so a stop issued after a speak runs after it and cancels it.
        mainHandler.post { stopInternal() }
    }

    private var speechIsCurrent: () -> Boolean = { true }

    // ---- Core speak logic ----

    private fun stopInternal() {
        // Incremented first so any callback already queued on the handler sees a mismatched
        // generation and does nothing.
        generation++
        player?.let {
            // Wrapped because stop or release can throw if the player is in an error or released
            // state.
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        player = null
        playerFile?.let { runCatching { it.delete() } }
        playerFile = null
        // Stops the local engine too, since either output path may be active.
        localTts?.let { runCatching { it.stop() } }
        _isSpeaking.value = false
    }

    /**
     * Fetch cloud TTS audio data for a given text.
     * Returns raw MP3/audio bytes, or null if there is no auth token, the request fails,
     * or the cloud returns a failure status or empty data.
     * Does NOT handle local fallback — use [speak] for that.
     */
    suspend fun fetchAudioData(text: String): ByteArray? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        return fetchFromCloud(trimmed)
    }

    /**
     * Example: a request holds gen 3 and generation is 3, but speechIsCurrent now returns false;
     * stopInternal makes generation 4 and false is returned, so this and every later check for gen
     * 3 fail.
     */
    private fun canSpeak(gen: Int): Boolean {
        if (gen != generation) return false
        if (!speechIsCurrent()) {
            stopInternal()
            return false
        }
        return true
    }

    /**
     * Runs the blocking OkHttp call on the IO dispatcher; every failure path returns null so the
     * caller can fall back to local speech.
     */
    private suspend fun fetchFromCloud(text: String): ByteArray? = withContext(Dispatchers.IO) {
        val token = auth.getValidToken().getOrNull() ?: run {
            Log.w(TAG, "No auth token")
            return@withContext null
        }
        val url = "$TTS_BASE_URL/api/tts"
        val json = JSONObject()
            .put("text", text)
            .put("lang", if (detectLanguage(text) == "zh-CN") "zh" else "en")
            .toString()
        val body = json.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .post(body)
            .build()

        try {
            // use closes the response on every return path, including the early null return.
            client.newCall(request).execute().use { response ->
                val data = response.body?.bytes()
                if (!response.isSuccessful || data == null || data.isEmpty()) {
                    Log.w(TAG, "Server returned non-200 or empty data")
                    return@withContext null
                }
                return@withContext data
            }
        } catch (e: Exception) {
            Log.w(TAG, "Cloud TTS failed: ${e.message}")
            return@withContext null
        }
    }

    // ---- Playback helpers ----

    private fun playAudioData(data: ByteArray, gen: Int): Boolean {
        // Returning true marks stale work as handled, so the caller does not fall back to local
        // speech for it.
        if (!canSpeak(gen)) return true

        return try {
            // Created in the cache dir because the bytes must be handed to MediaPlayer through a
            // file path.
            val tmpFile = File.createTempFile("tts", ".mp3", context.cacheDir)
            tmpFile.writeBytes(data)

            val mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                // MediaPlayer gets the bytes through a temp file in the cache dir; the completion
                // and error listeners, a failed prepare, or stopInternal delete it.
                setDataSource(tmpFile.path)
                setOnCompletionListener {
                    mainHandler.post {
                        // Only the current request clears the flag; release and file cleanup
                        // happen regardless.
                        if (gen == generation) {
                            _isSpeaking.value = false
                        }
                        runCatching { release() }
                        // Identity check keeps a newer player from being cleared by an older
                        // player's completion.
                        if (player === this) player = null
                        tmpFile.delete()
                    }
                }
                setOnErrorListener { _, _, _ ->
                    mainHandler.post {
                        if (gen == generation) {
                            _isSpeaking.value = false
                        }
                        runCatching { release() }
                        if (player === this) player = null
                        tmpFile.delete()
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke the completion listener.
                    true
                }
                // prepare is synchronous; on failure the player and file are cleaned up and the
                // exception is rethrown so the outer catch returns false and the caller speaks
                // locally.
                try {
                    prepare()
                } catch (e: Exception) {
                    runCatching { release() }
                    tmpFile.delete()
                    throw e
                }
            }
            player = mediaPlayer
            playerFile = tmpFile
            mediaPlayer.start()
            true
        } catch (e: Exception) {
            Log.w(TAG, "MediaPlayer failed: ${e.message}")
            false
        }
    }

    /**
     * Three cases: a ready engine picks its path now; no engine creates one and decides in its
     * init callback; an engine that exists but is not ready goes to the cloud.
     */
    private fun speakAfterLocalReady(text: String, gen: Int) {
        val engine = localTts
        if (engine != null && localTtsReady) {
            startPreferred(engine, text, gen)
            return
        }

        if (engine == null) {
            // The init callback is posted to the main thread because all state is kept on that
            // thread.
            localTts = TextToSpeech(context) { status ->
                mainHandler.post {
                    localTtsReady = status == TextToSpeech.SUCCESS
                    // The listener is attached even if this request is already stale, so the
                    // engine stays usable for later requests.
                    if (localTtsReady) attachUtteranceListener()
                    if (!canSpeak(gen)) return@post
                    if (!localTtsReady) {
                        Log.w(TAG, "Local TTS init failed")
                        fetchCloudThenLocal(text, gen)
                        return@post
                    }
                    localTts?.let { startPreferred(it, text, gen) }
                }
            }
        } else {
            fetchCloudThenLocal(text, gen)
        }
    }

    private fun startPreferred(engine: TextToSpeech, text: String, gen: Int) {
        if (!canSpeak(gen)) return
        val language = detectLanguage(text)
        val policyVoices = onDeviceVoices(engine)
        // Local speech comes first only when the voice policy says so for this language and the
        // installed voices; otherwise the cloud is tried first.
        if (TtsVoicePolicy.shouldSpeakOnDeviceFirst(language, policyVoices)) {
            val preferred = TtsVoicePolicy.bestVoice(language, policyVoices)
            speakLocalNow(engine, text, gen, preferred)
            return
        }
        fetchCloudThenLocal(text, gen)
    }

    private fun fetchCloudThenLocal(text: String, gen: Int) {
        scope.launch {
            val data = fetchFromCloud(text)
            // Results come back on the main thread, where the generation and caller checks run
            // before any playback.
            mainHandler.post {
                if (!canSpeak(gen)) return@post
                if (data != null) {
                    if (playAudioData(data, gen)) {
                        return@post
                    }
                }
                // Reached when the fetch returned null or MediaPlayer could not start.
                speakLocal(text, gen)
            }
        }
    }

    private fun speakLocal(text: String, gen: Int) {
        val engine = localTts
        if (engine != null && localTtsReady) {
            val language = detectLanguage(text)
            val preferred = TtsVoicePolicy.bestVoice(language, onDeviceVoices(engine))
            speakLocalNow(engine, text, gen, preferred)
            return
        }

        // Lazy-init local TTS if not yet created
        if (engine == null) {
            // Lazy init on the fallback path; if init fails the flag is cleared and nothing is
            // spoken.
            localTts = TextToSpeech(context) { status ->
                mainHandler.post {
                    localTtsReady = status == TextToSpeech.SUCCESS
                    if (!localTtsReady) {
                        Log.w(TAG, "Local TTS init failed")
                        if (gen == generation) {
                            _isSpeaking.value = false
                        }
                        return@post
                    }
                    attachUtteranceListener()
                    if (gen == generation) {
                        localTts?.let {
                            val language = detectLanguage(text)
                            speakLocalNow(it, text, gen, TtsVoicePolicy.bestVoice(language, onDeviceVoices(it)))
                        }
                    }
                }
            }
            return
        }

        // The engine exists but is not ready, so no output is possible and the current request
        // ends.
        if (gen == generation) {
            _isSpeaking.value = false
        }
    }

    // ---- TextToSpeech listener ----

    private fun attachUtteranceListener() {
        localTts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                // No-op; _isSpeaking already set
            }

            override fun onDone(utteranceId: String?) {
                mainHandler.post {
                    // Example: speakLocalNow for gen 5 uses id "tts-5"; if a later speak moved
                    // generation to 6, onDone for "tts-5" leaves the flag alone.
                    if (utteranceId == "tts-$generation") {
                        _isSpeaking.value = false
                    }
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                mainHandler.post {
                    if (utteranceId == "tts-$generation") {
                        _isSpeaking.value = false
                    }
                }
            }
        })
    }

    /**
     * runCatching and orEmpty turn a throwing or null voices call into an empty candidate list for
     * the policy.
     */
    private fun onDeviceVoices(engine: TextToSpeech): List<TtsVoicePolicy.Candidate> =
        runCatching { engine.voices }
            .getOrNull()
            .orEmpty()
            .map { voice ->
                TtsVoicePolicy.Candidate(
                    voice.name,
                    voice.locale.toLanguageTag(),
                    voice.quality,
                )
            }

    private fun speakLocalNow(
        engine: TextToSpeech,
        text: String,
        gen: Int,
        preferred: TtsVoicePolicy.Candidate?,
    ) {
        if (!canSpeak(gen)) return
        val language = detectLanguage(text)
        if (preferred != null) {
            // The voice is matched by name; if none matches, the engine keeps its current voice.
            engine.voices
                ?.firstOrNull { it.name == preferred.name }
                ?.let { engine.voice = it }
        }
        engine.language = if (language == "zh-CN") Locale.SIMPLIFIED_CHINESE else Locale.US
        // QUEUE_FLUSH drops anything still queued, and the utterance id carries the generation for
        // the progress listener.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts-$gen")
    }

    // ---- Language detection ----

    /** CJK character ratio > 10% → zh-CN, else en-US. */
    private fun detectLanguage(text: String): String {
        // Only the first 100 characters are examined, so long text costs no more to classify.
        val sample = text.take(100)
        var cjk = 0
        var total = 0
        for (c in sample) {
            if (c.code in 0x4E00..0x9FFF) cjk++
            if (c.code > 0x20) total++  // skip whitespace
        }
        // Example: "你好 world" has 2 CJK among 7 non-space characters, 2/7 ≈ 0.29 > 0.10, giving
        // zh-CN; an all-whitespace sample has total 0 and gives en-US.
        return if (total > 0 && cjk.toDouble() / total > 0.10) "zh-CN" else "en-US"
    }

    // ---- Constants ----

    companion object {
        private const val TAG = "TtsManager"
        /**
         * Joined with /api/tts in fetchFromCloud.
         */
        private const val TTS_BASE_URL = "https://api.speech-service.example"
    }
}
