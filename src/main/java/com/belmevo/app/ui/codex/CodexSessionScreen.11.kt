package com.belmevo.app.ui.codex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.ui.theme.QuanemexColors

// Draws one prompt row: its title, an optional detail line, and a clickable list of options.
@Composable
private fun CodexTermPromptRow(
    prompt: CCFrame.TermPrompt,
    onPick: (Int) -> Unit
) {
    // The first padding is an outer margin, since it comes before clip and background. The second
    // pads inside the tinted rounded box. Swapping them changes which space gets tinted.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(QuanemexColors.textTertiary.copy(alpha = 0.08f))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = prompt.title,
            color = QuanemexColors.textPrimary, fontSize = 13.sp
        )
        // A null detail adds no line.
        prompt.detail?.let { d ->
            Text(
                text = d,
                color = QuanemexColors.textTertiary, fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(6.dp))
        // With no options, only the spacer follows the title.
        for (opt in prompt.options) {
            // The padding sits after clickable, so the 6dp above and below counts toward the tap
            // area. The callback gets opt.index, not the option's position in the list.
            Text(
                text = "▸ ${opt.label}",
                color = QuanemexColors.accent, fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(opt.index) }
                    .padding(vertical = 6.dp)
            )
        }
    }
}
