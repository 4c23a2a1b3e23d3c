/*
 * Draws the visuals for a press-and-hold voice capture: a full-size overlay whose look follows the
 * current VoiceZone, and an inline block offering conversion to text. Both take visibility and
 * mode as plain parameters and keep no gesture state, so the caller drives them by recomposing
 * with new values. Inside each, one boolean picks target values for the animate*AsState calls, so
 * a change of zone or active flag tweens colors and sizes instead of snapping. Text comes from
 * L10n and colors from QuanemexColors.
 */
package com.belmevo.app.ui.voice

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.VoiceZone

/** Emphasis color for the cancel state. */
private val CancelRed = Color(0xFFD94D40)

/**
 * Overlay shown while recording voice; it fades in and out with [visible].
 *
 * Two zones:
 *  - [VoiceZone.RECORDING] — a translucent scrim with a small up-chevron and
 *    the "slide up to cancel" hint.
 *  - [VoiceZone.CANCEL] — a darker scrim with a larger red ✕ circle and the
 *    "release to cancel" hint.
 *
 * Switching zones animates the scrim, icon size and tint.
 */
@Composable
fun VoiceRecordingOverlay(
    visible: Boolean,
    zone: VoiceZone,
    modifier: Modifier = Modifier,
) {
    // The zone-driven animations live inside the visibility content, so they leave composition
    // once the fade-out ends; on the next appearance they start at the current targets instead of
    // tweening from the previous zone.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = modifier,
    ) {
        // Any zone other than CANCEL, RECORDING included, gets the recording look.
        val isCancel = zone == VoiceZone.CANCEL
        // Only alpha differs between targets, so entering cancel darkens the black scrim from 0.35
        // to 0.55 without a hue shift.
        val scrim by animateColorAsState(
            targetValue = if (isCancel) Color.Black.copy(alpha = 0.55f)
            else Color.Black.copy(alpha = 0.35f),
            label = "scrim",
        )
        // Entering cancel grows the icon from 28dp to 40dp, and leaving shrinks it back the same
        // way.
        val iconSize by animateDpAsState(
            targetValue = if (isCancel) 40.dp else 28.dp,
            label = "iconSize",
        )
        // The icon and the hint text share this one tint, so both fade together between
        // translucent white and CancelRed.
        val tint by animateColorAsState(
            targetValue = if (isCancel) CancelRed else Color.White.copy(alpha = 0.75f),
            label = "tint",
        )

        // Clip comes before background so the scrim is painted inside the 16dp rounded shape;
        // reversed, the corners would stay square.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(16.dp))
                .background(scrim),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The description is null because the text below carries the same meaning.
                Icon(
                    imageVector = if (isCancel) LucideIcons.circleX else LucideIcons.chevronUp,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = tint,
                )
                // Unlike the tint, the string and font size switch at once, from 15sp to 18sp,
                // when the zone changes.
                Text(
                    text = if (isCancel) L10n.voiceReleaseToCancel else L10n.voiceSlideUpToCancel,
                    color = tint,
                    fontSize = if (isCancel) 18.sp else 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Inline "convert to text" block; it expands in with [visible] and is
 * highlighted in the accent color while [active].
 */
@Composable
fun ConvertToTextBlock(
    visible: Boolean,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    // Expanding vertically makes the block push neighbouring layout as it grows, unlike the
    // overlay's plain fade.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
        modifier = modifier,
    ) {
        val p = QuanemexColors
        val fg by animateColorAsState(
            targetValue = if (active) p.accent else p.textSecondary,
            label = "convertContent",
        )
        val bg by animateColorAsState(
            targetValue = if (active) p.accent.copy(alpha = 0.10f)
            else p.surface.copy(alpha = 0.6f),
            label = "convertBg",
        )
        // Only the border's alpha is animated, from 0 to 0.3 of the accent; width stays 1dp, so an
        // inactive block still draws a fully transparent border.
        val border by animateFloatAsState(
            targetValue = if (active) 0.3f else 0f,
            label = "convertBorder",
        )
        // Background and border use the same 10dp shape as the clip so they follow the rounded
        // edge; padding comes last, so it sits inside both.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(bg)
                .border(1.dp, p.accent.copy(alpha = border), RoundedCornerShape(10.dp))
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = LucideIcons.messageSquare,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = fg,
            )
            Spacer(Modifier.size(8.dp))
            // The label swaps immediately on active while its color tweens through fg.
            Text(
                text = if (active) L10n.voiceReleaseForText else L10n.voiceConvertToText,
                color = fg,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
