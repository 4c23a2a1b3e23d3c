package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.belmevo.app.data.model.CCSubagentRosterAgent
import com.belmevo.app.data.model.CCTodoItem
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.util.L10n

private val Mono = FontFamily.Monospace

@Composable
private fun CCTaskRow(item: CCTodoItem) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val marker: String
        val markerColor: Color
        val text: String
        val textColor: Color
        val lineThrough: Boolean
        // The branch order matters: an item flagged both in progress and completed is drawn as in
        // progress.
        when {
            item.isInProgress -> {
                marker = "▶"
                markerColor = CCTerm.tan
                // Uses the present-tense form while the task runs and falls back to the plain
                // content when none is set.
                text = item.activeForm ?: item.content
                textColor = CCTerm.tan
                lineThrough = false
            }
            item.isCompleted -> {
                marker = "✓"
                markerColor = CCTerm.green
                text = item.content
                textColor = CCTerm.dim
                lineThrough = true
            }
            else -> {
                marker = "☐"
                markerColor = CCTerm.dim
                text = item.content
                textColor = CCTerm.dim
                lineThrough = false
            }
        }
        ReadingText(marker, fontSize = 11.sp, fontFamily = Mono, color = markerColor)
        Column(modifier = Modifier.weight(1f)) {
            ReadingText(
                text,
                fontSize = 12.sp,
                color = textColor,
                textDecoration = if (lineThrough) TextDecoration.LineThrough else null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The blocked-by line is added only when there is at least one blocker, so unblocked
            // rows stay one block tall.
            if (item.blockedBy.isNotEmpty()) {
                ReadingText(
                    L10n.ccTaskBlockedBy(item.blockedBy),
                    fontSize = 10.sp,
                    color = CCTerm.dim,
                )
            }
        }
    }
}

@Composable
fun CCSubagentRosterPanel(
    agents: List<CCSubagentRosterAgent>,
    expanded: Boolean,
    onToggle: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Measured size of the summary; the popup is only shown once it has a width.
    val summarySize = remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    val shape = RoundedCornerShape(8.dp)
    val borderColor = Color(0xFFE0E0E0)
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        CCSubagentRosterSummary(
            agents = agents,
            expanded = expanded,
            onToggle = onToggle,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { summarySize.value = it }
                    .clip(shape)
                    .background(Color.White)
                    .border(0.5.dp, borderColor, shape),
        )
        // Before the first layout pass the measured size is still IntSize.Zero, so the popup waits
        // until the summary has a real width rather than opening against a zero-sized anchor.
        if (expanded && summarySize.value.width > 0) {
            // A focusable popup takes focus, so a back press or an outside touch goes to
            // onDismissRequest and on to onDismiss.
            Popup(
                alignment = Alignment.BottomCenter,
                onDismissRequest = onDismiss,
                properties = PopupProperties(focusable = true),
            ) {
                // Receives the size state holder itself rather than a copy of its current value.
                CCSubagentRosterPopupContent(
                    density = density,
                    shape = shape,
                    state = summarySize,
                    agents = agents,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}
