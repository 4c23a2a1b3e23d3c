package com.belmevo.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors

// Draws one selectable mode entry: its logo, title, subtitle, optional badges,
// availability dot and checkmark, with press feedback and click handling.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ModeRow(
    mode: ModeDefinition,
    isActive: Boolean,
    isAvailable: Boolean,
    onClick: () -> Unit,
    graceBadge: String? = null,
    onLongPress: (() -> Unit)? = null,
    showAvailabilityDot: Boolean = true,
    showCheckmark: Boolean = true,
    paintBackground: Boolean = true,
    contentPadding: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // This source is shared with combinedClickable below, so its press state drives the scale
    // animation; a separate source would never report presses here.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Shrinks the row by 2.5% over 90 ms while pressed, so a 320 dp row narrows by 8 dp. This
    // replaces the ripple, since indication is null.
    val scale by animateFloatAsState(
        if (pressed) 0.975f else 1f,
        tween(90),
        label = "mode-press",
    )
    Row(
        modifier
            .fillMaxWidth()
            .background(if (paintBackground && isActive) QuanemexColors.accent.copy(alpha = 0.08f) else Color.Transparent)
            .graphicsLayer {
                // The layer sits inside the background modifier, so only the content scales while
                // the active tint keeps its full width.
                scaleX = scale
                scaleY = scale
            }
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
                onLongClick = onLongPress,
            )
            .then(if (contentPadding) Modifier.padding(horizontal = 12.dp, vertical = 9.dp) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(mode.logoRes),
            contentDescription = mode.title,
            modifier = Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        // The weight makes the text column take all leftover width, which keeps the dot and
        // checkmark pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    mode.title,
                    color = QuanemexColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(6.dp))
                // The Pro badge is keyed on the mode id, not its title, so renaming the title does
                // not affect it.
                if (mode.id == "cloud") {
                    ModeBadge("Pro", QuanemexColors.accent, QuanemexColors.accent.copy(alpha = 0.12f))
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(
                mode.subtitle,
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The grace line takes space only when a badge string is given.
            if (graceBadge != null) {
                Text(
                    graceBadge,
                    color = QuanemexColors.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                )
            }
        }
        if (showAvailabilityDot) {
            Box(
                Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(if (isAvailable) QuanemexColors.success else QuanemexColors.textTertiary.copy(alpha = 0.5f)),
            )
        }
        // The spacer is added together with the icon, so rows without a checkmark get no trailing
        // gap.
        if (showCheckmark && isActive) {
            Spacer(Modifier.width(8.dp))
            // A null description keeps accessibility services from announcing the checkmark.
            Icon(LucideIcons.check, null, Modifier.size(18.dp), tint = QuanemexColors.accent)
        }
    }
}
