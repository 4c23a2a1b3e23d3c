package com.belmevo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// Scales a mode row uniformly by the animated scale value.
private fun GraphicsLayerScope.modeRowScale(state: State<Float>) {
    // Both axes read the same value, so the row keeps its proportions while scaling.
    scaleX = state.value
    scaleY = state.value
}

@Composable
private fun HarnessChip(
    title: String,
    selected: Boolean,
    available: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by the clip and the border so the outline follows the same rounded
    // corners as the fill.
    val shape = RoundedCornerShape(10.dp)
    // The clickable sits before the padding, so the padded area also takes taps. The 44dp minimum
    // height and 72dp minimum width keep a short title from shrinking the chip's touch area.
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .widthIn(min = 72.dp)
            .clip(shape)
            .background(if (selected) QuanemexColors.surface else QuanemexColors.background)
            .border(
                1.dp,
                if (selected) QuanemexColors.accent.copy(alpha = 0.45f)
                else QuanemexColors.textTertiary.copy(alpha = 0.18f),
                shape
            )
            .quanemexPressClickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The dot shows `available` and is independent of `selected`, so an unavailable chip can
        // still be selected.
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(if (available) QuanemexColors.success else QuanemexColors.textTertiary.copy(alpha = 0.5f))
        )
        Spacer(Modifier.width(6.dp))
        Text(title, color = if (selected) QuanemexColors.accent else QuanemexColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

@Composable
private fun ModeBadge(text: String, textColor: Color, bgColor: Color, modifier: Modifier = Modifier) {
    // Badges stay on one line and truncate with an ellipsis instead of wrapping.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(bgColor)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = textColor,
        fontSize = 10.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun AddConnectionRow(onClick: () -> Unit) {
    // The clickable comes before the padding so the whole padded row responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .quanemexPressClickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both icons pass null content descriptions, so only the label text describes the row.
        Icon(LucideIcons.CirclePlus, null, Modifier.size(18.dp), QuanemexColors.textTertiary)
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the label take the spare width, which pushes the chevron to the far end.
        Text(L10n.addConnection, Modifier.weight(1f), color = QuanemexColors.textSecondary, fontSize = 14.sp)
        Icon(LucideIcons.AutoMirrored.ChevronRight, null, Modifier.size(16.dp), QuanemexColors.textTertiary)
    }
}
