/*
 * Draws the composer's action button from a Chrome value supplied by AgentComposerActionPolicy.
 * Visibility, enabled state, symbol and tap kind are all read from that value. The symbol picks
 * the icon, the tap kind picks the accessibility label, and the enabled state decides both the
 * tint and whether onTap is attached.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun AgentComposerActionButton(
    chrome: AgentComposerActionPolicy.Chrome,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When the button is hidden, nothing is emitted, so no empty 34dp space is left in the layout.
    if (!chrome.actionVisible) {
        return
    }

    val icon = when (chrome.symbol) {
        AgentComposerActionPolicy.Symbol.SEND -> LucideIcons.arrowUp
        AgentComposerActionPolicy.Symbol.STOP -> LucideIcons.square
        AgentComposerActionPolicy.Symbol.PLAY -> LucideIcons.play
    }
    // Only STOP gets the stop label. PLAY_CONTINUE and every other tap kind use the send label.
    val label = when (chrome.tap) {
        AgentComposerActionPolicy.Tap.STOP -> L10n.stop
        AgentComposerActionPolicy.Tap.PLAY_CONTINUE -> L10n.send
        else -> L10n.send
    }
    val tint = if (chrome.actionEnabled) QuanemexColors.accent else QuanemexColors.textTertiary
    Box(
        modifier = modifier
            .size(34.dp)
            .then(
                if (chrome.actionEnabled) {
                    // A disabled button gets no clickable modifier, so taps are ignored, but it is
                    // still drawn in the tertiary color.
                    Modifier.clickable(onClick = onTap)
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // SEND is drawn as a 30dp circle filled with the tint, holding a white 18dp icon. STOP and
        // PLAY are drawn as a bare 24dp icon colored with the tint.
        if (chrome.symbol == AgentComposerActionPolicy.Symbol.SEND) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(tint),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    icon,
                    contentDescription = label,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White,
                )
            }
        } else {
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(24.dp),
                tint = tint,
            )
        }
    }
}
