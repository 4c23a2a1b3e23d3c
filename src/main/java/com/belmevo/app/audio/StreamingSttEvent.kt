/*
 * Defines the events a streaming speech-to-text session can emit: readiness with an optional time
 * limit, partial and indexed sentence text, final text, quota prompts, errors optionally carrying
 * a quota prompt, and completion.
 */
package com.belmevo.app.audio

import com.belmevo.app.ui.remote.RemoteDictationQuotaPrompt

interface StreamingSttEvent {
    data class Ready(val maxSeconds: Double? = null) : StreamingSttEvent

    data class Partial(val text: String) : StreamingSttEvent

    data class Sentence(val index: Int, val text: String) : StreamingSttEvent

    data class Final(val text: String) : StreamingSttEvent

    data class Quota(val prompt: RemoteDictationQuotaPrompt) : StreamingSttEvent

    data class Error(
        val code: String,
        val message: String,
        val quota: RemoteDictationQuotaPrompt? = null,
    ) : StreamingSttEvent

    data object Done : StreamingSttEvent
}
