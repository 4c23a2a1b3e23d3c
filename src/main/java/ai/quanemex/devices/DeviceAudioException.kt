package ai.quanemex.devices

/** Raised when device audio data fails structural validation. */
public class DeviceAudioException(
    public val error: DeviceAudioError,
) : Exception(error.name)
