/*
 * Holds one process-wide WebRTC setup, created on the first get. It initializes the native
 * library, then builds an EGL context, a decoder factory reporting into decoderCounters, and a
 * PeerConnectionFactory using the playback device module. Property initializers and the init block
 * run in declaration order, so moving init below egl or factory would set those up before native
 * initialization.
 */
package ai.quanemex.remote.webrtc

import android.content.Context
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.Logging
import org.webrtc.PeerConnectionFactory

internal class NativeRemoteRuntime private constructor(context: Context) {
    companion object {
        @Volatile private var instance: NativeRemoteRuntime? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the runtime exists, and
         * the second check inside stops two threads from creating two runtimes; contexts passed on
         * later calls are ignored.
         */
        fun get(context: Context): NativeRemoteRuntime =
            instance ?: synchronized(this) {
                instance ?: NativeRemoteRuntime(context).also { instance = it }
            }
    }

    val decoderCounters = NativeVideoDecoderCounters()

    init {
        // Native initialization runs once, before any EGL or factory setup.
        // Field trials bound the playout delay to 0..100 ms; native logging is off.
        val initialization =
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .setFieldTrials("WebRTC-ForcePlayoutDelay/min_ms:0,max_ms:100/" +
                    "WebRTC-RtcEventLogNewFormat/Disabled/" +
                    "Quanemex-RtpFrameMapping/Enabled/")
                .setEnableInternalTracer(false)
                .setInjectableLogger(
                    org.webrtc.Loggable { _, _, _ -> },
                    Logging.Severity.LS_NONE,
                )
                .createInitializationOptions()
        PeerConnectionFactory.initialize(initialization)
    }

    /**
     * One EGL context, shared by the decoder and encoder factories.
     */
    val egl = EglBase.create()
    val decoders = NativeRemoteVideoDecoderFactory(
        egl.eglBaseContext,
        decoderCounters,
    )
    val factory: PeerConnectionFactory = run {
        val audioDevice = NativeRemoteAudioPlayback.deviceModule(context)

        PeerConnectionFactory
            .builder()
            .setAudioDeviceModule(audioDevice)
            .setVideoDecoderFactory(decoders)
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(egl.eglBaseContext, /* enableIntelVp8Encoder */ false, /* enableH264HighProfile */ false),
            )
            .createPeerConnectionFactory()
            .also { audioDevice.release() }
    }
}
