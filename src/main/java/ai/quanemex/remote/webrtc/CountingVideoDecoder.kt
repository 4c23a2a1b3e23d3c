/*
 * Wraps a WebRTC video decoder and passes all work to it, while counting decode calls, non-OK
 * decode results and frames handed back. Decoded frames are counted only through the callback that
 * initDecode installs.
 */
package ai.quanemex.remote.webrtc

import org.webrtc.EncodedImage
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoDecoder

class CountingVideoDecoder(
    private val inner: VideoDecoder,
    private val counters: NativeVideoDecoderCounters,
) : VideoDecoder {
    override fun getImplementationName(): String = inner.implementationName

    override fun initDecode(settings: VideoDecoder.Settings, callback: VideoDecoder.Callback): VideoCodecStatus =
        inner.initDecode(
            settings,
            VideoDecoder.Callback { frame, decodeErrorMs, qp ->
                counters.outputs.incrementAndGet()
                callback.onDecodedFrame(frame, decodeErrorMs, qp)
            },
        )

    override fun decode(frame: EncodedImage, info: VideoDecoder.DecodeInfo?): VideoCodecStatus {
        val status = inner.decode(frame, info)
        // Each decode call counts as an input, whatever status it returns.
        counters.inputs.incrementAndGet()
        if (status != VideoCodecStatus.OK) {
            counters.errors.incrementAndGet()
        }
        return status
    }

    /**
     * Release leaves the counters untouched.
     */
    override fun release(): VideoCodecStatus = inner.release()
}
