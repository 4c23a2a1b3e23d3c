/*
 * Answers whether HEVC decodes in hardware by two routes. The platform route scans the regular
 * codec list once, caches the answer lazily, and falls back to false on any exception. The WebRTC
 * route asks the shared runtime's decoder factory, which may build and initialize the runtime on
 * the first call, and also returns false on failure. isHardwareDecoder holds the classification
 * rule as plain inputs.
 */
package ai.quanemex.remote.webrtc

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build

/**
 * Reports whether HEVC can be decoded in hardware, both by the platform codec
 * list and by WebRTC's decoder factory.
 */
internal object NativeRemoteVideoCodecs {
    private const val HEVC_MIME = "video/hevc"

    // Before API 29 only the codec name tells the platform software decoders apart.
    fun isHardwareDecoder(
        name: String,
        sdkInt: Int,
        hardwareAccelerated: Boolean,
        softwareOnly: Boolean,
    ): Boolean = if (sdkInt >= Build.VERSION_CODES.Q) {
        hardwareAccelerated && !softwareOnly
    } else {
        // Example: "OMX.google.hevc.decoder" gives false, while a vendor-prefixed name gives true.
        !name.startsWith("OMX.google.") && !name.startsWith("c2.android.")
    }

    val platformHardwareDecodesHevc: Boolean by lazy {
        runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec ->
                !codec.isEncoder && codec.supportedTypes.any { type ->
                    type.equals(HEVC_MIME, ignoreCase = true) && isHardware(codec)
                }
            }
        }.getOrDefault(false)
    }

    fun webRtcDecodesHevc(context: Context): Boolean = runCatching {
        NativeRemoteRuntime.get(context).decoders.listsHardwareHevc
    }.getOrDefault(false)

    private fun isHardware(info: MediaCodecInfo): Boolean =
        isHardwareDecoder(
            info.name,
            Build.VERSION.SDK_INT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                info.isHardwareAccelerated
            } else false,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                info.isSoftwareOnly
            } else false,
        )
}
