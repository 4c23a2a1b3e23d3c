/*
 * Requests transient, duck-allowed audio focus for media playback and reports a level through
 * onVolume, computed by NativeRemoteAudioFocus from the current focus state. The first start call
 * requests focus, and later start calls only report the level again. resume requests focus again
 * while a request is open and shouldRecover accepts the state. close resets the state and abandons
 * focus only if a request was made. The requested flag also gates focus-change callbacks, which
 * arrive on the main looper. The companion builds WebRTC's audio device module with the same
 * attributes and feeds its track start, stop and error callbacks into NativeRemotePlayout.
 */
package ai.quanemex.remote.webrtc

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import org.webrtc.audio.JavaAudioDeviceModule

internal class NativeRemoteAudioPlayback(
    context: Context,
    private val onVolume: (Double) -> Unit,
) {
    companion object {
        /**
         * Used by both the device module and the focus request, so the focus request describes the
         * same media stream that plays out.
         */
        fun attributes(): AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

        /**
         * Audio device module whose playout start/stop and error callbacks are
         * recorded in [NativeRemotePlayout].
         */
        fun deviceModule(context: Context): JavaAudioDeviceModule =
            JavaAudioDeviceModule.builder(context.applicationContext)
                .setAudioAttributes(attributes())
                .setAudioTrackStateCallback(object : JavaAudioDeviceModule.AudioTrackStateCallback {
                    override fun onWebRtcAudioTrackStart() = NativeRemotePlayout.active.set(true)
                    override fun onWebRtcAudioTrackStop() = NativeRemotePlayout.active.set(false)
                })
                .setAudioTrackErrorCallback(object : JavaAudioDeviceModule.AudioTrackErrorCallback {
                    // The empty let turns the Int from incrementAndGet into Unit, matching the
                    // callback's return type; each init, start or runtime error adds one.
                    override fun onWebRtcAudioTrackInitError(message: String?) =
                        NativeRemotePlayout.errors.incrementAndGet().let { }
                    override fun onWebRtcAudioTrackStartError(
                        code: JavaAudioDeviceModule.AudioTrackStartErrorCode?,
                        message: String?,
                    ) = NativeRemotePlayout.errors.incrementAndGet().let { }
                    override fun onWebRtcAudioTrackError(message: String?) =
                        NativeRemotePlayout.errors.incrementAndGet().let { }
                })
                .createAudioDeviceModule()
    }

    private val manager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE)
        as AudioManager

    @Volatile private var requested = false
    /**
     * Focus state name produced by NativeRemoteAudioFocus; it starts as "idle", returns to it on
     * close, and is the only input to level.
     */
    @Volatile var focus = "idle"
        private set
    val level: Double
        get() = NativeRemoteAudioFocus.volume(focus)

    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(attributes())
        // Focus changes are ignored once the request has been closed.
        .setOnAudioFocusChangeListener({ focusResult ->
            if (requested) {
                focus = NativeRemoteAudioFocus.changeState(focusResult)
                onVolume(level)
            }
        }, Handler(Looper.getMainLooper()))
        .build()

    fun start() {
        if (requested) {
            // Already requested: only report the current level again.
            onVolume(level)
            return
        }
        requested = true
        acquire()
    }

    fun resume() {
        if (requested && NativeRemoteAudioFocus.shouldRecover(focus)) acquire()
    }

    private fun acquire() {
        focus = NativeRemoteAudioFocus.requestState(manager.requestAudioFocus(request))
        onVolume(level)
    }

    fun close() {
        val wasRequested = requested
        // Cleared before focus is abandoned, so any focus change delivered afterwards is ignored
        // by the listener.
        requested = false
        focus = "idle"
        if (wasRequested) manager.abandonAudioFocusRequest(request)
    }
}
