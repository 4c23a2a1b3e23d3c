/*
 * Prepares WAV bytes and a duration with a suspending step, then ingests them for the target.
 */
package com.belmevo.app.voice

import java.util.concurrent.CancellationException

internal suspend fun VoiceCaptureManager.runPreparedExternalAudioIngest(
    prepare: suspend () -> Pair<ByteArray, Long>,
    target: ExternalAudioTarget,
) {
    // Declared outside try so finally can zero it; stays null if prepare throws.
    var prepared: Pair<ByteArray, Long>? = null
    try {
        prepared = prepare()
        work.requireCurrent()
        val (wav, durationMs) = prepared
        ingestRecording(wav, durationMs, "device", target)
    } catch (e: CancellationException) {
        // Cancellation propagates; other failures only emit a notice.
        throw e
    } catch (_: Exception) {
        _notices.emit(VoiceCaptureManager.Notice.DELIVERY_FAILED)
    } finally {
        // Zero the prepared audio buffer whatever the outcome
        prepared?.first?.fill(0)
    }
}
