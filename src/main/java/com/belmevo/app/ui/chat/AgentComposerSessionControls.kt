/*
 * Draws a rounded card holding the session title, an optional folder line and a new-session
 * button. Its height and corners come from SessionSwitcherChrome, and its two actions are plain
 * callbacks.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.components.quanemexPressClickable
import com.belmevo.app.ui.session.SessionSwitcherChrome
import com.belmevo.app.ui.theme.QuanemexColors

/**
 * Session card above an agent composer: the session title and its folder open the session
 * switcher, the trailing button starts a new session.
 */
@Composable
fun AgentComposerSessionControls(
    title: String,
    folder: String,
    newSessionLabel: String,
    onNewSession: () -> Unit,
    onOpenSwitcher: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape for both the background and the border, so the outline follows the fill.
    val shape = RoundedCornerShape(SessionSwitcherChrome.COMPOSER_CARD_CORNER_DP.dp)
    // A minimum height from the shared chrome; a taller title block can grow it.
    Row(
        modifier = modifier
            .heightIn(min = SessionSwitcherChrome.COMPOSER_CARD_HEIGHT_DP.dp)
            .background(QuanemexColors.surface, shape)
            .border(1.dp, QuanemexColors.borderSubtle, shape)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clickable comes before the vertical padding, so the press area covers that padding
        // too; the column takes all the width the button leaves.
        Column(Modifier.weight(1f).quanemexPressClickable(onClick = onOpenSwitcher).padding(vertical = 6.dp)) {
            // Title and folder keep to one line each, cut with an ellipsis.
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = QuanemexColors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank folder leaves only the title.
            if (folder.isNotBlank()) {
                Text(folder, fontSize = 11.sp, color = QuanemexColors.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        TextButton(onClick = onNewSession) { Text(newSessionLabel, fontSize = 13.sp, color = QuanemexColors.brand) }
    }
}
