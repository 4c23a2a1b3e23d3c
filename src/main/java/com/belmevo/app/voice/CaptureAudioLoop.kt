/*
 * Extension on VoiceCaptureManager that starts the given AudioRecord and reads it in 2048-byte
 * chunks into pcmBuffer under pcmLock. The loop runs until the scope is cancelled, capturing is
 * cleared, the manager's audioRecord is swapped, or the active account no longer matches the
 * target's account. Each chunk may also update a throttled RMS level. Reaching 60 s since
 * captureStartMs, or filling the buffer, triggers autoStop. finishCapture runs on every exit,
 * including a failed startRecording.
 */
package com.belmevo.app.voice

import android.media.AudioRecord
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

/** Read audio from AudioRecord, compute RMS, buffer PCM, handle max duration. */
internal suspend fun VoiceCaptureManager.captureAudioLoop(
    scope: CoroutineScope,
    record: AudioRecord,
    target: ExternalAudioTarget
) {
    val bufferSize = 2048
    val buffer = ByteArray(bufferSize)
    try {
        record.startRecording()
    } catch (e: Exception) {
        Log.e("VoiceCaptureManager", "startRecording failed", e)
        finishCapture(record)
        return
    }

    val rmsThrottleMs = 66L // ~15 updates/sec
    var lastRmsEmit = 0L
    var nearMaxLogged = false

    try {
        while (
            scope.isActive && capturing.get() && audioRecord === record &&
            accounts.state.value.account == target.account
        ) {
            val read = record.read(buffer, 0, bufferSize)
            if (read <= 0) {
                if (read < 0) {
                    Log.e("VoiceCaptureManager", "AudioRecord.read error: $read")
                    break
                }
                // Zero-byte reads still check the 60 s limit, so a recorder that stops delivering
                // data cannot keep capture open indefinitely.
                if (SystemClock.elapsedRealtime() - captureStartMs >= 60_000L) {
                    autoStop()
                    break
                }
                scope.ensureActive()
                continue
            }

            val reachedBufferCap = synchronized(pcmLock) {
                if (audioRecord !== record || !capturing.get()) {
                    // This return exits the whole function, not just the lock block. The finally
                    // clause still calls finishCapture, and no stale chunk is written once the
                    // record has been replaced or capture has stopped.
                    return
                }
                val maxBytes = 1_920_000 // 60 seconds @ 16 kHz 16-bit mono
                // The write is clamped to the remaining capacity. For example, with 1,919,000
                // bytes stored, a 2048-byte read writes only 1,000 bytes, and reachedBufferCap
                // becomes true.
                pcmBuffer.write(buffer, 0, minOf(read, maxBytes - pcmBuffer.size()))
                pcmBuffer.size() >= maxBytes
            }

            // RMS throttle
            val now = SystemClock.elapsedRealtime()
            if (now - lastRmsEmit >= rmsThrottleMs) {
                // RMS covers only the first read bytes of the current chunk, so leftover bytes
                // from earlier reads are ignored.
                val rms = computeRms(buffer, read)
                _rmsLevel.value = rms
                lastRmsEmit = now
            }

            // Max duration check — log at T-5s, auto-stop at 60s
            val elapsed = now - captureStartMs
            if (!nearMaxLogged && elapsed >= 55_000L) {
                Log.d("VoiceCaptureManager", "approaching max duration (${elapsed}ms)")
                nearMaxLogged = true
            }
            if (elapsed >= 60_000L || reachedBufferCap) {
                Log.d("VoiceCaptureManager", "max duration reached — auto-stopping")
                _notices.emit(VoiceCaptureManager.Notice.MAX_DURATION_REACHED)
                autoStop()
                break
            }

            scope.ensureActive()
        }
    } catch (e: Exception) {
        // Errors are logged only while capturing is still set, so exceptions caused by a
        // deliberate stop stay silent.
        if (capturing.get()) Log.e("VoiceCaptureManager", "capture loop error", e)
    } finally {
        finishCapture(record)
    }
}
