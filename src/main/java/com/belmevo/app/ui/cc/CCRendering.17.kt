package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCTodoItem
import com.belmevo.app.data.model.CCTodoList
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.util.L10n

// ── Terminal palette ──────────────

/** Fixed terminal palette: always the dark terminal look, independent of the theme. */
private object CCTerm {
    val bgRaise = Color(0xFF141416)
    val fg = Color(0xFFC9CDD6)
    val dim = Color(0xFF828892)
    val green = Color(0xFF56C26A)
    val red = Color(0xFFE86A5E)
    val blue = Color(0xFF7CB4EA)
}

private val Mono = FontFamily.Monospace

@Composable
fun CCTaskListPanel(
    list: CCTodoList,
    collapsed: Boolean,
    onToggleCollapse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the fill takes the rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(CCTerm.bgRaise),
    ) {
        // The whole header row is the tap target for collapsing and expanding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggleCollapse)
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .height(22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the spare width, pushing the arrow to the right edge.
            ReadingText(
                L10n.ccTaskSummary(list.pendingCount, list.inProgressCount, list.completedCount),
                modifier = Modifier.weight(1f),
                color = CCTerm.dim,
                fontSize = 11.sp,
                fontFamily = Mono,
            )
            ReadingText(
                if (collapsed) "▸" else "▾",
                color = CCTerm.dim,
                fontSize = 11.sp,
                fontFamily = Mono,
            )
        }
        // When collapsed, only the header row remains, and the summary counts stay visible.
        if (!collapsed) {
            // The list is capped at 242 dp and scrolls past that. Padding comes after
            // verticalScroll, so it scrolls along with the rows.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 242.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 10.dp, end = 10.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                list.items.forEach { CCTaskRow(it) }
            }
        }
    }
}

@Composable
private fun CCTaskRow(item: CCTodoItem) {
    // Completed tasks without an in-progress form get 5 dp of space above them. Tasks that have
    // the form, and all other statuses, sit flush.
    val topGap = item.isCompleted && item.inProgressForm.isNullOrEmpty()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (topGap) 5.dp else 0.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Any status other than "completed" or "in_progress", including unknown strings, shows the
        // dim pending box.
        ReadingText(
            when (item.status) {
                "completed" -> "✓"
                "in_progress" -> "◼"
                else -> "◻"
            },
            style = TextStyle(fontFamily = Mono, fontSize = 12.sp),
            color = when (item.status) {
                "completed" -> CCTerm.green
                "in_progress" -> CCTerm.blue
                else -> CCTerm.dim
            },
            modifier = Modifier.width(14.dp).padding(top = 1.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // Two-line layout only when the task is in progress and has a non-empty form. The
            // check guarantees the `!!` below has a value. Otherwise the task falls back to the
            // single subject line.
            if (item.status == "in_progress" && !item.inProgressForm.isNullOrEmpty()) {
                // In-progress task: current action in blue, subject beneath it.
                ReadingText(
                    item.inProgressForm!!,
                    style = TextStyle(fontFamily = Mono, fontSize = 12.sp),
                    color = CCTerm.blue,
                )
                ReadingText(
                    L10n.ccTaskSubject(item.subject),
                    style = TextStyle(fontFamily = Mono, fontSize = 12.sp),
                    color = CCTerm.dim,
                )
            } else {
                ReadingText(
                    item.subject,
                    style = TextStyle(fontFamily = Mono, fontSize = 12.sp),
                    color = when (item.status) {
                        "completed" -> CCTerm.dim
                        "in_progress" -> CCTerm.blue
                        else -> CCTerm.fg
                    },
                )
            }
        }
    }
}
