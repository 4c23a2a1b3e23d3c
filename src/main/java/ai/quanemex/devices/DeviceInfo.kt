package ai.quanemex.devices

/** What an accessory reports about itself on connect (see [DeviceInfoCodec]). */
data class DeviceInfo(
    val spec: String,
    val wireVersions: List<Int>,
    val model: String,
    val firmwareVersion: String,
    val maxMessageBytes: Int,
    val profiles: List<String>,
    val identity: DeviceIdentity,
    val capabilities: DeviceCapabilities,
    val vendor: Vendor?,
) {
    /** Vendor-specific facts shown beside the standard fields. */
    data class Vendor(val namespace: String, val facts: List<Fact>)

    data class Fact(val key: String, val label: String, val value: String)

    fun supportsProfile(profile: String): Boolean = profile in profiles

    /** Status v1 needs the profile and at least one slot to show it in. */
    val supportsStatusV1: Boolean
        get() = supportsProfile("status/1") && capabilities.statusSlots > 0

    /** Device audio v1 is IMA ADPCM, 16 kHz mono in 20 ms frames; any other offer is not used. */
    val supportsDeviceAudioV1: Boolean
        get() = supportsProfile("device-audio/1") && capabilities.audio?.let {
            "ima-adpcm" in it.codecs && DeviceAudio.SAMPLE_RATE in it.sampleRates &&
                it.channels == 1 && DeviceAudio.FRAME_MILLISECONDS in it.frameMilliseconds
        } == true
}
