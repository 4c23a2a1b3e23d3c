package com.belmevo.app.voice

import com.belmevo.app.ui.remote.RemoteDictationQuotaPrompt

/**
 * Defaults describe no capture: null owner, IDLE phase, empty draft, zero level. With
 * sendOnRelease true, draftText is still held but liveDraft returns null rather than an empty
 * string.
 */
data class StreamingVoiceUiState(
    val owner: StreamingVoiceOwner? = null,
    val phase: StreamingVoicePhase = StreamingVoicePhase.IDLE,
    val draftText: String = "",
    val rmsLevel: Float = 0f,
    val hasTranscript: Boolean = false,
    val finalTranscript: String? = null,
    val failure: StreamingVoiceNotice? = null,
    /**
     * Whether the transcript is sent on release instead of staying on the owning input's draft.
     * When true, [draftText] is not shown as a live draft.
     */
    val sendOnRelease: Boolean = false,
    /** Standard vs Quick Capture purpose of this capture. */
    val purpose: StreamingCapturePurpose = StreamingCapturePurpose.STANDARD,
    /** Silent Quick Capture lifecycle failure. */
    val captureFailure: StreamingCaptureFailure? = null,
    /** Dictation quota prompt; independent of transcript success. */
    val quotaPrompt: RemoteDictationQuotaPrompt? = null,
) {
    /** Draft shown in the owning composer (suppressed when sending on release). */
    val liveDraft: String? get() = if (sendOnRelease) null else draftText
}
