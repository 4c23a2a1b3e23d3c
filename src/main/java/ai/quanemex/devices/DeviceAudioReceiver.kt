/*
 * Reassembles one stream of 320-sample audio frames into a single contiguous ShortArray. accept
 * checks each frame's position and stream identity, locks onto the first frame's epoch and stream
 * id, ignores frames older than the next expected one, and bridges small gaps with silence. finish
 * checks the caller's totals against what was buffered and concatenates the chunks. Every
 * rejection goes through fail, which wipes state with cancel before throwing. Both finish and
 * cancel leave the receiver terminated, so an instance serves one stream only.
 */
package ai.quanemex.devices

internal class DeviceAudioReceiver {
    private var epoch: UInt? = null
    private var streamId: UInt? = null
    var expectedSequence: UInt = 0u
        private set
    var missingFrameCount: Int = 0
        private set
    private val chunks = mutableListOf<ShortArray>()
    var sampleCount: Int = 0
        private set
    private var terminated = false

    fun accept(frame: DeviceAudioFrame): DeviceAudioAcceptResult {
        if (terminated) fail(DeviceAudioError.MAXIMUM_DURATION)
        // Sequence must lie in 0..5999 and sampleIndex must equal sequence times 320; for example,
        // sequence 3 needs sampleIndex 960.
        if (
            frame.samples.size != 320 ||
            frame.sequence >= 6000u ||
            frame.sampleIndex != frame.sequence * 320u
        ) fail(DeviceAudioError.INVALID_POSITION)
        val activeEpoch = epoch
        val activeStream = streamId
        if (activeEpoch != null && activeStream != null) {
            if (frame.epoch != activeEpoch || frame.streamId != activeStream) fail(DeviceAudioError.WRONG_STREAM)
        } else {
            epoch = frame.epoch
            streamId = frame.streamId
        }
        // Repeated or late frames store nothing and report 0.
        if (frame.sequence < expectedSequence) return DeviceAudioAcceptResult(0)
        val gap = (frame.sequence - expectedSequence).toInt()
        // With 5 expected and frame 7 arriving, gap 2 passes and 960 samples are added. A gap of 3
        // fails, as does a running total of ten missing frames.
        if (gap >= 3 || missingFrameCount + gap >= 10) {
            fail(DeviceAudioError.EXCESSIVE_LOSS)
        }
        val accepted = (gap + 1) * 320
        // 1920000 is 6000 frames of 320 samples.
        if (sampleCount + accepted > 1920000) fail(DeviceAudioError.MAXIMUM_DURATION)
        // Lost frames are filled with silence.
        if (gap > 0) chunks.add(ShortArray(gap * 320))
        chunks.add(frame.samples.copyOf())
        sampleCount += accepted
        missingFrameCount += gap
        expectedSequence = frame.sequence + 1u
        return DeviceAudioAcceptResult(gap)
    }

    fun finish(lastSequence: UInt, sampleCount: Int): ShortArray {
        val expectedFrameCount = lastSequence.toULong() + 1uL
        // If lastSequence is 9, then ten frames must have arrived, and 3200 samples must be both
        // declared and buffered.
        if (
            expectedFrameCount > 6000uL ||
            sampleCount != (expectedFrameCount * 320uL).toInt() ||
            expectedSequence.toULong() != expectedFrameCount ||
            this.sampleCount != sampleCount
        ) fail(DeviceAudioError.INVALID_POSITION)
        val result = ShortArray(this.sampleCount)
        var offset = 0
        chunks.forEach { chunk ->
            chunk.copyInto(result, offset)
            offset += chunk.size
            // Copied chunks are zeroed before the list is cleared.
            chunk.fill(0)
        }
        chunks.clear()
        this.sampleCount = 0
        terminated = true
        return result
    }

    fun cancel() {
        chunks.forEach { it.fill(0) }
        chunks.clear()
        sampleCount = 0
        epoch = null
        streamId = null
        expectedSequence = 0u
        missingFrameCount = 0
        terminated = true
    }

    private fun fail(error: DeviceAudioError): Nothing {
        cancel()
        throw DeviceAudioException(error)
    }
}
