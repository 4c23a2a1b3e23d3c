package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.VoiceRecording
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/** A voice note waiting for its session ([VoiceRecording.targetSessionKey]). */
typealias CCVoicePrompt = VoiceRecording

/** An inbox session row with its time and the voice notes that wait for it. */
@Composable
fun CCCompactSessionRow(
    session: CCSession,
    timeLabel: String,
    voices: List<CCVoicePrompt>,
    showWaiterBadge: Boolean,
    cb: CCVoiceCallbacks,
    onSwitch: () -> Unit,
    onRename: () -> Unit,
    bridgeOffline: Boolean,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { SessionRow(session, bridgeOffline, { onSwitch() }, { onRename() }) }
            if (showWaiterBadge && voices.isNotEmpty()) Text(
                "${voices.size}", Modifier.padding(start = 6.dp).clip(CircleShape).background(QuanemexColors.accent)
                    .padding(horizontal = 6.dp), color = Color.White, fontSize = 11.sp,
            )
            Text(timeLabel, Modifier.padding(start = 8.dp), color = QuanemexColors.textTertiary, fontSize = 11.sp)
        }
        voices.forEach { v ->
            Row(Modifier.padding(start = 19.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    v.transcript.ifBlank { if (v.isTranscribing) L10n.transcribing else "…" },
                    Modifier.weight(1f), color = QuanemexColors.textSecondary, fontSize = 13.sp, maxLines = 2,
                )
                TextButton(onClick = { cb.onPlay(v) }) { Text(if (cb.playingVoiceId == v.id) L10n.stop else L10n.play) }
                if (v.transcript.isBlank() && !v.isTranscribing) {
                    TextButton(onClick = { cb.onRetranscribe(v) }) { Text(L10n.retry) }
                } else {
                    TextButton(onClick = { cb.onCopy(v) }) { Text(L10n.copy) }
                    TextButton(onClick = { cb.onResend(v) }) { Text(L10n.chatActionResend) }
                }
            }
        }
    }
}
