package ai.quanemex.devices

/**
 * One control message between the host and an accessory, as carried by [DeviceMessageCodec].
 * [requiredProfile] is the Device Info profile both sides must declare for it to travel.
 */
abstract class DeviceMessage(val requiredProfile: String) {
    /**
     * Key and sequence of a message from an interaction profile, which must only ever grow per key;
     * null for messages that carry none.
     */
    open val interactionSequence: Pair<String, Long>? get() = null

    /** Host asks the device to show a request it may answer until [ttlMilliseconds] pass. */
    data class Present(val requestId: String, val text: String, val ttlMilliseconds: Int) : DeviceMessage(APPROVAL)

    /** Device answers a presented request. */
    data class Answer(val requestId: String, val choice: DeviceChoice) : DeviceMessage(APPROVAL)

    /** Host withdraws a presented request. */
    data class Resolved(val requestId: String, val reason: DeviceResolutionReason) : DeviceMessage(APPROVAL)

    /** Host shows agent states in the device's status slots. */
    data class Status(val slots: List<DeviceAgentStatus>) : DeviceMessage(STATUS)

    /** Host announces the audio format and the epoch of this connection. */
    data class AudioConfig(val epoch: UInt) : DeviceMessage(DEVICE_AUDIO)

    /** Device opens a microphone stream. */
    data class AudioBegin(val epoch: UInt, val streamId: UInt) : DeviceMessage(DEVICE_AUDIO)

    /** Device closes a stream after [lastSequence], having sent [sampleCount] samples. */
    data class AudioEnd(
        val epoch: UInt,
        val streamId: UInt,
        val lastSequence: UInt,
        val sampleCount: Int,
        val reason: DeviceAudioEndReason = DeviceAudioEndReason.SUBMITTED,
    ) : DeviceMessage(DEVICE_AUDIO)

    /** Either side abandons a stream. */
    data class AudioCancel(
        val epoch: UInt,
        val streamId: UInt,
        val reason: DeviceAudioCancelReason,
    ) : DeviceMessage(DEVICE_AUDIO)

    /** Host acknowledges frames up to [sequence] and grants [frames] more. */
    data class AudioCredit(
        val epoch: UInt,
        val streamId: UInt,
        val sequence: UInt,
        val frames: UInt,
    ) : DeviceMessage(DEVICE_AUDIO)

    /** Host reports where a stream stands; without a stream it describes the link. */
    data class AudioStatus(
        val epoch: UInt,
        val streamId: UInt? = null,
        val state: DeviceAudioState,
    ) : DeviceMessage(DEVICE_AUDIO)

    companion object {
        const val APPROVAL = "approval/1"
        const val STATUS = "status/1"
        const val DEVICE_AUDIO = "device-audio/1"
    }
}
