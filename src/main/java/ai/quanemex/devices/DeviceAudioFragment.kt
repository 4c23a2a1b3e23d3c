package ai.quanemex.devices

/** A length-validated chunk of one encoded microphone packet. */
public data class DeviceAudioFragment internal constructor(
    public val streamId: UInt,
    public val sequence: UInt,
    public val index: Int,
    public val count: Int,
    public val payload: ByteArray,
)
