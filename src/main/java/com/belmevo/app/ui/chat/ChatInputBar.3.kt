package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors

/**
 * 工具 pill: 图标 + 单行等宽文本。
 */
@Composable
private fun ToolbarPill(
    icon: ImageVector,
    text: String,
    slash: Boolean = false,
    onClick: () -> Unit,
) {
    val bg = QuanemexColors.surface
    val border = QuanemexColors.textTertiary.copy(alpha = 0.35f)
    // Same modifier order as the model pill: clip, then background and border, then clickable,
    // then padding. That way the ripple is clipped and the padding is still tappable.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .clickable(onClick = { onClick() })
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the text next to it carries the meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = QuanemexColors.textSecondary,
            modifier = Modifier.size(12.dp),
        )
        // Long text is ellipsized on one line, so the pill height never changes.
        Text(
            text = text,
            color = QuanemexColors.textSecondary,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * model pill: provider logo (或字母 badge) + label 等宽文本。
 * enabled=false 时不响应点击。
 */
@Composable
private fun ModelPill(
    spec: ModelPillSpec,
    onClick: () -> Unit,
) {
    // The badge gives a drawable if one exists; otherwise its letter and color are drawn instead.
    val badge = providerBadge(spec.modelId, spec.label)
    val bg = QuanemexColors.surface
    val border = QuanemexColors.textTertiary.copy(alpha = 0.35f)
    // Order matters here. Clip comes first so the background and the click ripple stay inside the
    // rounded shape. Clickable sits before padding, so the whole padded pill is the touch target.
    // When spec.enabled is false, taps and the ripple are both ignored.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .clickable(enabled = spec.enabled, onClick = { onClick() })
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // drawable 优先; null 则 fallback 字母 badge
        if (badge.drawable != null) {
            Image(
                painter = painterResource(id = badge.drawable),
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .clip(RoundedCornerShape(3.dp)),
            )
        } else {
            // The letter badge uses the same 14dp rounded box as the logo, so the label stays
            // aligned either way.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(badge.color),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = badge.letter,
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Text(
            text = spec.label,
            color = QuanemexColors.textSecondary,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
