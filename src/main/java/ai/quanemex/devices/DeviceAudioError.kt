package ai.quanemex.devices

/** Structural failure in a device audio stream. */
public enum class DeviceAudioError {
    MALFORMED_FRAME,
    UNSUPPORTED_FORMAT,
    INVALID_POSITION,
    EXCESSIVE_LOSS,
    WRONG_STREAM,
    MAXIMUM_DURATION,
    /**
     * Covers out-of-order, mismatched or wrongly sized fragment reassembly.
     */
    INVALID_FRAGMENT,
}
