/*
 * Picks a decoder per codec: anything other than H265 goes to WebRTC's default factory, while H265
 * goes first to the hardware factory, whose decoder is wrapped with the shared counters.
 */
package ai.quanemex.remote.webrtc

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoDecoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory

internal class NativeRemoteVideoDecoderFactory(
    egl: EglBase.Context,
    private val counters: NativeVideoDecoderCounters,
) : VideoDecoderFactory {
    private val defaultFactory = DefaultVideoDecoderFactory(egl)
    private val hardware = HardwareVideoDecoderFactory(egl)

    /**
     * True only when both factories list H265. A thrown query counts as false, and the answer is
     * computed once, on first read.
     */
    val listsHardwareHevc: Boolean by lazy {
        runCatching {
            defaultFactory.supportedCodecs.any(::isHevc) &&
                hardware.supportedCodecs.any(::isHevc)
        }.getOrElse { false }
    }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> =
        defaultFactory.supportedCodecs

    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? {
        if (!isHevc(info)) return defaultFactory.createDecoder(info)
        // When the hardware factory returns null, the default factory is used instead, and its
        // decoder is not counted.
        return hardware.createDecoder(info)?.let {
            CountingVideoDecoder(it, counters)
        } ?: defaultFactory.createDecoder(info)
    }

    private fun isHevc(info: VideoCodecInfo): Boolean =
        info.name.equals("H265", ignoreCase = true)
}
