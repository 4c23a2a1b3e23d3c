package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.VoiceRecording

/**
 * Voice-note callbacks for play/retranscribe/copy/resend; [playingVoiceId]
 * marks which bubble is currently playing.
 */
class CCVoiceCallbacks(
    val playingVoiceId: String?,
    val onPlay: (VoiceRecording) -> Unit,
    val onRetranscribe: (VoiceRecording) -> Unit,
    val onCopy: (VoiceRecording) -> Unit,
    val onResend: (VoiceRecording) -> Unit,
)
