package com.belmevo.app.voice

import com.belmevo.app.ui.remote.RemoteDictationPolish

/**
 * When should the composer request a polish of a STREAMING voice insertion,
 * and how is the polished text applied back?
 *
 * - Only **draft** completions (not send-on-release) without a failure, on a
 *   **non-remote** engine, are eligible.
 * - Only the trimmed transcript at the tail of the recovered draft is
 *   polished; the text before it stays as it is.
 * - The applied result must still match what was inserted; a composer that
 *   changed since gets no polish spliced onto it.
 */
internal object ComposerVoicePolishPolicy {
    /**
     * The polish request for a completion, or null when polishing must not run
     * (disabled, send-on-release, failed, remote engine, transcript not worth
     * polishing, or the transcript is no longer the tail of the draft).
     */
    fun request(
        completion: StreamingVoiceCompletion,
        enabled: Boolean,
    ): ComposerVoicePolishRequest? {
        // Send-on-release completions are never polished.
        if (!enabled || completion.sendOnRelease || completion.failure != null) return null
        if (completion.owner.engine == "remote") return null
        val transcript = completion.transcript.trim()
        if (!RemoteDictationPolish.shouldRequest(transcript)) return null
        // Only the transcript at the end of the draft is polished; earlier text
        // stays untouched.
        if (!completion.recoveredDraft.endsWith(transcript)) return null
        return ComposerVoicePolishRequest(
            owner = completion.owner,
            insertedDraft = completion.recoveredDraft,
            transcript = transcript,
        )
    }

    /**
     * The polished text to install over the raw insertion, or null when there
     * is nothing to change: blank bridge output, or bridge output identical to
     * the raw transcript (a cleanup that changed nothing simply is not applied).
     */
    fun polishedDraft(request: ComposerVoicePolishRequest, polished: String): String? {
        val cleaned = polished.trim()
        // Compared against the trimmed transcript, so output differing only in surrounding
        // whitespace changes nothing.
        if (cleaned.isEmpty() || cleaned == request.transcript) return null
        // Safe because request() checked that insertedDraft ends with transcript. Example: "Note:
        // hello world" minus "hello world" (11 chars) leaves "Note: ", so polished "Hello, world."
        // gives "Note: Hello, world.".
        val base = request.insertedDraft.dropLast(request.transcript.length)
        return base + cleaned
    }

    /**
     * Resolve a finished request against the composer's CURRENT text. Returns
     * the draft to install, or null to leave the composer untouched because it
     * no longer holds the raw insertion.
     */
    fun apply(
        current: String,
        result: ComposerVoicePolished,
    ): String? = result.polishedDraft.takeIf { current == result.insertedDraft }

    /**
     * Whether the raw transcript may be RESTORED over a polished draft: only
     * while the composer still holds that polished draft.
     */
    fun canRestore(
        current: String,
        result: ComposerVoicePolished?,
    ): Boolean = result != null && current == result.polishedDraft
}
