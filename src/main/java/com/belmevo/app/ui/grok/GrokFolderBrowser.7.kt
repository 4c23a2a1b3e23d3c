package com.belmevo.app.ui.grok

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
private fun ProjectSectionLabel(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        modifier = modifier,
        fontSize = 12.sp,
        color = QuanemexColors.textSecondary,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun ProjectPin(pinned: Boolean, onClick: () -> Unit) {
    // When pinned, the description names the unpin action. The selected semantics below carries
    // the pinned state itself.
    val stateDescription = if (pinned) L10n.grokUnpinProject else L10n.grokPinProject
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .background(if (pinned) QuanemexColors.surfaceHover else Color.Transparent, CircleShape)
            .semantics { selected = pinned },
    ) {
        Icon(
            imageVector = LucideIcons.pin,
            contentDescription = stateDescription,
            tint = if (pinned) QuanemexColors.textPrimary else QuanemexColors.textSecondary,
        )
    }
}

@Composable
private fun CurrentProjectCard(
    path: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and ripple follow the 18dp corners.
    // Padding comes after clickable, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF101010))
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = 88.dp)
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title text describes the action, so the icons need no description. When disabled,
        // only this icon and the title dim to 0.4 alpha.
        Icon(LucideIcons.plus, contentDescription = null, tint = Color.White.copy(alpha = if (enabled) 1f else 0.4f))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                L10n.grokNewIn(GrokProjectPickerPolicy.name(path)),
                color = Color.White.copy(alpha = if (enabled) 1f else 0.4f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A long path is cut to one line at its end, so the last folders may be hidden.
            Text(
                path,
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(LucideIcons.arrowRight, contentDescription = null, tint = Color.White)
    }
}
