package com.belmevo.app.ui.grok

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors

@Composable
private fun ProjectRetry(message: String, retry: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight gives the message the leftover width, so a long message wraps instead of pushing
        // the retry button off the row.
        Text(message, Modifier.weight(1f), color = QuanemexColors.textSecondary, fontSize = 13.sp)
        TextButton(retry) { Text(stringResource(R.string.grok_projects_retry)) }
    }
}

@Composable
private fun ProjectRow(path: String, pinned: Boolean, onPick: () -> Unit, onPin: () -> Unit) {
    // Clip must precede background, or the surface color would draw with square corners.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(QuanemexColors.surface), verticalAlignment = Alignment.CenterVertically) {
        // Only this inner row takes the pick click, so taps on the pin control never also pick the
        // project. Clickable comes before padding, so the padded area is tappable too.
        Row(Modifier.weight(1f).clickable(onClick = onPick).heightIn(min = 68.dp).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(LucideIcons.folder, null, tint = QuanemexColors.textSecondary)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(GrokProjectPickerPolicy.name(path), color = QuanemexColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The full path sits under the name so rows with the same name can be told apart.
                Text(path, color = QuanemexColors.textSecondary, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        ProjectPin(pinned, onPin)
    }
}

private fun setSnapshotState(state: MutableState<GrokProjectSnapshot>, snapshot: GrokProjectSnapshot) { state.value = snapshot }

private fun setStringState(state: MutableState<String>, value: String) { state.value = value }
