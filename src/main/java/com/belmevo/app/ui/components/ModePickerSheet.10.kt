package com.belmevo.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.interaction.collectIsPressedAsState
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors

// Brand mode row of the mode picker: a logo or text mark, a title, a subtitle, an optional
// grace badge, an availability dot and a check when active. It scales down slightly while pressed.
@Composable
private fun BrandModeRow(
    logoRes: Int? = null,
    mark: String? = null,
    title: String,
    subtitle: String,
    isActive: Boolean,
    isAvailable: Boolean,
    onClick: () -> Unit,
    graceBadge: String? = null,
    onLongPress: (() -> Unit)? = null,
) {
    // The same source is passed to combinedClickable below, so its press state drives the scale.
    // With indication = null, that scale is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // At 0.975 the row shrinks by 2.5% over 90 ms and springs back to 1 on release.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.975f else 1f,
        animationSpec = tween(90),
        label = "brand-mode-press",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isActive) QuanemexColors.accent.copy(alpha = 0.08f) else Color.Transparent)
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
            }
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
                onLongClick = onLongPress,
            )
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (logoRes != null) {
            Image(
                painter = painterResource(logoRes),
                contentDescription = title,
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(6.dp)),
            )
        } else {
            // Text mark when no logo resource is given.
            Box(
                modifier = Modifier.size(28.dp),
                contentAlignment = Alignment.Center,
            ) {
                // With neither logo nor mark, this draws empty text, but the 28 dp box still keeps
                // the titles aligned across rows.
                Text(
                    text = mark ?: "",
                    color = QuanemexColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the text column take the free width, which pushes the dot and the check to
        // the end.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    color = QuanemexColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
            // The badge line appears only when a badge is given. An empty string still adds a
            // line.
            if (graceBadge != null) {
                Text(
                    graceBadge,
                    color = QuanemexColors.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                )
            }
        }
        // The dot shows availability apart from activity, so an active row can still show the
        // dimmed dot.
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(
                    if (isAvailable) {
                        QuanemexColors.success
                    } else {
                        QuanemexColors.textTertiary.copy(alpha = 0.5f)
                    },
                ),
        )
        // The spacer is inside the branch, so inactive rows end at the dot with no gap.
        if (isActive) {
            Spacer(Modifier.width(8.dp))
            Icon(
                imageVector = LucideIcons.check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = QuanemexColors.accent,
            )
        }
    }
}
