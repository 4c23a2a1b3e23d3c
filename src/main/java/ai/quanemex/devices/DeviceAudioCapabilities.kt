package ai.quanemex.devices

/**
 * Audio encodings and transport buffer the host may select when opening microphone audio.
 */
public data class DeviceAudioCapabilities(
    public val source: String,
    public val codecs: List<String>,
    public val sampleRates: List<Int>,
    public val channels: Int,
    public val frameMilliseconds: List<Int>,
    public val maximumDurationMilliseconds: Int,
    public val startupBufferMilliseconds: Int,
)
