package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RemoteControlButton(
    state: RemoteMediaState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onCycleDisplay: () -> Unit,
    voiceInputCoordinator: RemoteVoiceInputCoordinator,
    onVoiceHoldStart: () -> Unit,
    onVoiceHoldEnd: () -> Unit,
    metrics: RemoteChromeMetrics,
    activeStates: List<Boolean>,
    descriptions: List<String>,
    icons: List<ImageVector>,
    index: Int,
) {
    // Index 2 is the hold-to-talk voice button, usable only while input is accepted;
    // index 3 cycles displays and shows the active display number.
    val enabled = index != 2 || state.canAcceptInput
    // Index 2 gets a no-op because its input comes from the press gesture below, not from
    // clickable.
    val onPrimaryAction: () -> Unit = when (index) {
        0 -> onPrimary
        1 -> onSecondary
        3 -> onCycleDisplay
        else -> { {} }
    }
    val clickModifier = when {
        // Keyed on enabled so the gesture block restarts with the current value; otherwise onPress
        // would keep the enabled value captured when it first ran.
        index == 2 -> Modifier.pointerInput(voiceInputCoordinator, enabled) {
            detectTapGestures(
                onPress = {
                    if (enabled) {
                        onVoiceHoldStart()
                        // tryAwaitRelease returns false when the gesture is cancelled instead of
                        // released, and onVoiceHoldEnd still runs, so each hold end follows its
                        // start.
                        tryAwaitRelease()
                        onVoiceHoldEnd()
                    }
                },
            )
        }

        else -> Modifier.clickable(enabled = enabled, onClick = onPrimaryAction)
    }
    // activeStates, descriptions and icons must each have an entry at index, or the lookups throw.
    Box(
        modifier = Modifier
            .size(metrics.button.dp)
            .clip(CircleShape)
            .background(if (activeStates[index]) Color.White.copy(alpha = 0.20f) else Color.Transparent)
            .then(clickModifier)
            .semantics { contentDescription = descriptions[index] }
            .alpha(if (enabled) 1f else 0.45f),
        contentAlignment = Alignment.Center,
    ) {
        // No icon description, because the Box semantics already supplies it.
        Icon(icons[index], contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
        if (index == 3) {
            // Falls back to position 0 when the active id is absent or there are no displays, so
            // the badge shows "1".
            val activeDisplayPosition = state.displays
                .indexOfFirst { it.id == state.activeDisplayId }
                .takeIf { it >= 0 } ?: 0
            Text(
                text = (activeDisplayPosition + 1).toString(),
                color = Color.White,
                fontSize = if (metrics.button >= 40) 12.sp else 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(start = 0.dp, top = 0.dp, end = 2.dp, bottom = 1.dp)
                    .background(Color.Black.copy(alpha = 0.80f), CircleShape)
                    .padding(horizontal = 3.dp, vertical = 0.dp),
            )
        }
    }
}

@Composable
internal fun RemoteSendButton(state: RemoteMediaState, onSend: () -> Unit) {
    // Dimmed to 0.45 and made unclickable while input is not accepted, matching the control
    // buttons.
    Text(
        text = remoteCopy("Send", "发送"),
        color = Color.White.copy(alpha = if (state.canAcceptInput) 1f else 0.45f),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.18f))
            .clickable(enabled = state.canAcceptInput, onClick = onSend)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
