package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RemoteVoiceStatus(state: RemoteVoiceState) {
    val foreground = Color.White
    // The 280.dp width cap makes long transcripts wrap inside the bubble instead of widening it.
    Column(
        modifier = Modifier
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xDA2C2C2E))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A set failure always replaces the progress text, so an error stays on screen whatever
        // the phase.
        Text(
            text = when (state.failure) {
                RemoteVoiceFailure.MicrophoneUnavailable -> remoteCopy(
                    english = "Microphone unavailable",
                    chinese = "麦克风暂不可用"
                )
                RemoteVoiceFailure.RecognitionUnavailable -> remoteCopy(
                    english = "Recognition unavailable. Try again.",
                    chinese = "语音识别暂不可用，请重试"
                )
                RemoteVoiceFailure.NoSpeech -> remoteCopy(
                    english = "No speech detected. Try again.",
                    chinese = "没听清，请重试"
                )
                RemoteVoiceFailure.ConnectionLost -> remoteCopy(
                    english = "Disconnected. Text was not entered.",
                    chinese = "连接已断开，未输入"
                )
                // With no failure, only Finishing shows "Recognizing…"; every other phase falls
                // through to "Listening…".
                null -> if (state.phase == RemoteVoicePhase.Finishing) {
                    remoteCopy(
                        english = "Recognizing…",
                        chinese = "识别中…"
                    )
                } else {
                    remoteCopy(
                        english = "Listening…",
                        chinese = "聆听中…"
                    )
                }
            },
            color = foreground,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The transcript line is dropped while empty, so the bubble shrinks to the status line
        // alone, and it is capped at two lines.
        if (state.transcript.isNotEmpty()) {
            Text(
                text = state.transcript,
                color = foreground.copy(alpha = 0.88f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2
            )
        }
    }
}
