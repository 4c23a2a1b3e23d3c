/*
 * Tracks at most one incoming audio stream for a fixed epoch, feeding its frames to a
 * DeviceAudioReceiver and returning the assembled samples with their target. begin must succeed
 * first; later messages count only when their epoch and stream id match, and finish or cancel
 * clears the stream.
 */
package com.belmevo.app.accessory

import ai.quanemex.devices.DeviceAudioException
import ai.quanemex.devices.DeviceAudioFrame
import ai.quanemex.devices.DeviceAudioReceiver
import ai.quanemex.devices.DeviceMessage

class DeviceAudioSession<T>(val epoch: UInt) {
    private var receiver: DeviceAudioReceiver? = null
    private var streamId: UInt? = null
    private var target: T? = null

    val isActive: Boolean
        get() = receiver != null

    fun begin(message: DeviceMessage.AudioBegin, target: T): Boolean {
        // Refuses a second stream while one is active, and any begin from another epoch.
        if (isActive || message.epoch != epoch) {
            return false
        }
        streamId = message.streamId
        this.target = target
        receiver = DeviceAudioReceiver()
        return true
    }

    /** Returns the frame's sequence when the receiver advanced past it, otherwise null. */
    @Throws(DeviceAudioException::class)
    fun accept(frame: DeviceAudioFrame): UInt? {
        val receiver = receiver ?: return null
        if (frame.epoch != epoch || frame.streamId != streamId) {
            return null
        }
        val expectedBefore = receiver.expectedSequence
        receiver.accept(frame)
        // Comparing expectedSequence before and after shows whether the frame advanced the
        // receiver; for example, 4 becoming 5 returns the sequence, while no change returns null.
        return frame.sequence.takeIf { receiver.expectedSequence > expectedBefore }
    }

    @Throws(DeviceAudioException::class)
    fun finish(message: DeviceMessage.AudioEnd): CompletedDeviceAudio<T>? {
        val receiver = receiver ?: return null
        val target = target ?: return null
        if (message.epoch != epoch || message.streamId != streamId) {
            return null
        }
        // A DeviceAudioException from the receiver propagates before clearReferences runs, so the
        // session stays active.
        val completed = receiver.finish(
            message.lastSequence,
            message.sampleCount,
        )
        clearReferences()
        return CompletedDeviceAudio(target = target, samples = completed)
    }

    fun cancel(message: DeviceMessage.AudioCancel): Boolean {
        if (message.epoch != epoch || message.streamId != streamId) {
            return false
        }
        cancel()
        return true
    }

    fun cancel() {
        // With no active stream this only clears the fields.
        receiver?.cancel()
        clearReferences()
    }

    private fun clearReferences() {
        receiver = null
        target = null
        streamId = null
    }
}
