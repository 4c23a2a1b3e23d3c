/*
 * After the delay, redispatches the transcript to the agent session, waking it if dead, only when
 * the stored row is still marked retrying.
 */
package com.belmevo.app.voice

import com.belmevo.app.data.model.VoiceRecording
import kotlinx.coroutines.delay

internal suspend fun VoiceCaptureManager.retryAgentSendIfStillRetrying(
    delayMs: Long,
    row: VoiceRecording,
    transcript: String,
    mode: String,
    engine: String,
) {
    delay(delayMs)
    // A deleted row ends the retry.
    val snapshot = voiceDao.getById(row.id) ?: return
    if (snapshot.sendStatus != "retrying") return
    dispatchToAgentSession(
        recordId = row.id,
        transcript = transcript,
        mode = mode,
        engine = engine,
        wakeIfDead = true,
    )
}
