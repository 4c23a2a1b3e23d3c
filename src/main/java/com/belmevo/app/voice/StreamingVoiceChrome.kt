/*
 * Draws the live-voice pill, and wires up a press-and-hold mic gesture and a completion listener
 * for streaming voice input. OwnedLiveVoiceIndicator turns an optional UI state into a phase and
 * level for LiveVoiceIndicator, and draws nothing when shouldShowLiveVoiceIndicator rejects them.
 * pointerInputStreamingMic wraps the private gesture so it reaches the newest callbacks; the
 * gesture calls onTalkStart on press and reports a classified StreamingVoiceGesture on release.
 * LiveVoiceCompletionEffect passes completions for one owner to LiveVoiceComposerPolicy with send,
 * and calls recover with a draft when the policy returns Recover.
 */
package com.belmevo.app.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.Flow

@Composable
internal fun LiveVoiceIndicator(
    phase: StreamingVoicePhase,
    rmsLevel: Float,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(QuanemexColors.surface)
            .border(1.dp, QuanemexColors.accent.copy(alpha = 0.25f), RoundedCornerShape(18.dp))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size((8f + rmsLevel * 4f).dp)
                .clip(CircleShape)
                .background(QuanemexColors.success),
        )
        Text(
            text = if (phase == StreamingVoicePhase.LISTENING) L10n.listening else L10n.recognizing,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
    }
}

@Composable
fun OwnedLiveVoiceIndicator(
    ownVoice: StreamingVoiceUiState?,
    modifier: Modifier = Modifier,
) {
    // A null state counts as IDLE with no transcript and a level of 0.
    val phase = ownVoice?.phase ?: StreamingVoicePhase.IDLE
    if (!shouldShowLiveVoiceIndicator(phase, ownVoice?.hasTranscript == true)) return
    LiveVoiceIndicator(phase, ownVoice?.rmsLevel ?: 0f, modifier)
}

internal fun Modifier.pointerInputStreamingMic(
    enabled: Boolean = true,
    onTalkStart: () -> Boolean,
    onTalkEnd: (StreamingVoiceGesture) -> Unit,
): Modifier = composed {
    // The gesture loop is keyed only on enabled, so it reads the callbacks through updated state;
    // new lambdas are used without restarting a press in progress.
    val currentOnTalkStart by rememberUpdatedState(onTalkStart)
    val currentOnTalkEnd by rememberUpdatedState(onTalkEnd)
    streamingMicGesture(
        enabled = enabled,
        onTalkStart = { currentOnTalkStart() },
        onTalkEnd = { currentOnTalkEnd(it) },
    )
}

/**
 * Press-and-hold with slide-up-to-cancel. Does nothing while [enabled] is false;
 * on release, [onTalkEnd] is called only if [onTalkStart] returned true.
 */
private fun Modifier.streamingMicGesture(
    enabled: Boolean,
    onTalkStart: () -> Boolean,
    onTalkEnd: (StreamingVoiceGesture) -> Unit,
): Modifier =
    this
        .focusProperties { canFocus = false }
        .pointerInput(enabled) {
            // Keying pointerInput on enabled restarts the handler when it flips, so a disabled mic
            // stops at once.
            if (!enabled) return@pointerInput
            // The slide-up cancel threshold is converted to pixels at the current density.
            val cancelPx = 120.dp.toPx()
            awaitEachGesture {
                // Accept the down even if another handler already consumed it.
                val down = awaitFirstDown(requireUnconsumed = false)
                down.consume()
                val startedAt = System.currentTimeMillis()
                // Called once per press, before any movement is seen.
                val talking = onTalkStart()
                var zone = VoiceZone.SEND
                do {
                    val event = awaitPointerEvent()
                    // Ends the press when the original pointer's change is missing or released;
                    // zone then holds its last value.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    val dy = change.position.y - down.position.y
                    // Only the final position counts: dragging past 120dp up gives CANCEL, and
                    // sliding back below the threshold returns it to SEND.
                    zone = if (dy < -cancelPx) VoiceZone.CANCEL else VoiceZone.SEND
                    change.consume()
                } while (true)
                if (talking) {
                    // Wall-clock time from the down to the end of the press, passed with the
                    // cancel flag for classification.
                    val duration = System.currentTimeMillis() - startedAt
                    onTalkEnd(classifyStreamingVoiceGesture(duration, zone == VoiceZone.CANCEL))
                }
            }
        }

/**
 * Only LISTENING shows the release-to-send label; all other phases show hold-to-talk.
 */
fun holdToTalkBarLabel(phase: StreamingVoicePhase): String =
    if (phase == StreamingVoicePhase.LISTENING) L10n.voiceReleaseToSend else L10n.holdToTalk

@Composable
fun LiveVoiceCompletionEffect(
    owner: StreamingVoiceOwner,
    completions: Flow<StreamingVoiceCompletion>,
    send: (String) -> Boolean,
    recover: (String) -> Unit,
) {
    val currentSend by rememberUpdatedState(send)
    val currentRecover by rememberUpdatedState(recover)
    // Collection restarts only when owner or completions changes; send and recover come through
    // updated state, so swapping them does not restart it.
    LaunchedEffect(owner, completions) {
        completions.collect { completion ->
            if (completion.owner != owner) return@collect
            val outcome = LiveVoiceComposerPolicy.resolve(completion) { currentSend(it) }
            // Only a Recover outcome acts here, handing its draft back through recover.
            if (outcome is LiveVoiceComposerPolicy.Outcome.Recover) currentRecover(outcome.draft)
        }
    }
}
