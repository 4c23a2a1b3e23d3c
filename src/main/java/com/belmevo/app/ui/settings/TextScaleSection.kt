/*
 * Renders the settings section where the user picks a chat text size, with a sample bubble above
 * three selectable option rows inside one card. The selected key comes from the view model's
 * textScale flow, collected as Compose state, so a change recomposes the section and moves the
 * check mark. A tap on a row sends that row's key back through setTextScale, and the view model
 * then owns the stored value.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.chat.ChatTextScale
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun TextScaleSection(viewModel: SettingsViewModel) {
    // Reading this state value subscribes the composable, so each new textScale emission
    // recomposes the rows below.
    val current by viewModel.textScale.collectAsState()
    Text(
        L10n.textSize.uppercase(),
        color = QuanemexColors.textTertiary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.8.sp,
        modifier = Modifier.padding(bottom = 8.dp),
    )
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = QuanemexColors.surface),
    ) {
        Column {
            // Preview bubble rendered at the currently scaled text size.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // The preview size comes from ChatTextScale's scaling of the 15sp base, not from
                // the collected key, and toInt truncates it: a scaled result of 17.6 shows as
                // 17sp.
                val previewSize = ChatTextScale.scaled(15.0).toInt()
                Text(
                    L10n.textSizePreview,
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(QuanemexColors.accent)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = previewSize.sp,
                )
            }
            // Each pair maps the key passed to setTextScale and compared with the current value to
            // its displayed label, so a key here must match what the view model emits.
            val options = listOf(
                "standard" to L10n.textSizeStandard,
                "large" to L10n.textSizeLarge,
                "extraLarge" to L10n.textSizeExtraLarge,
            )
            options.forEachIndexed { idx, (key, label) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.setTextScale(key) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, color = QuanemexColors.textPrimary, fontSize = 15.sp)
                    // Only an exact string match marks a row, so a stored key outside this list
                    // leaves every row unchecked.
                    if (current == key) {
                        Icon(
                            LucideIcons.check, null,
                            Modifier.size(18.dp), tint = QuanemexColors.accent,
                        )
                    }
                }
                // Dividers go only between rows: with three options, indices 0 and 1 get one and
                // the last row does not.
                if (idx < options.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 16.dp),
                        thickness = 0.5.dp, color = QuanemexColors.divider,
                    )
                }
            }
        }
    }
}
