package ai.quanemex.devices

/** Result of accepting one audio frame. */
data class DeviceAudioAcceptResult(val insertedSilenceFrames: Int)
